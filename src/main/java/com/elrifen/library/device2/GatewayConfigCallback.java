/*
 * Relays a gateway config reply, a ResponseBean holding a raw JsonObject, to a CloudCallback as
 * the complete HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

public class GatewayConfigCallback extends HttpCallback<ResponseBean<JsonObject>> {

    public final CloudCallback callback;

    public GatewayConfigCallback(GatewayConfig api, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> resp) {
        // Both handlers call the callback directly, so a null callback is not allowed.
        callback.onSuccess(resp);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> resp) {
        callback.onError(resp);
    }
}
