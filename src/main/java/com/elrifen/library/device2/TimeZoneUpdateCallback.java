/*
 * Relays a time zone update reply, a ResponseBean holding a raw JsonObject, to a CloudCallback as
 * the full HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

public class TimeZoneUpdateCallback extends HttpCallback<ResponseBean<JsonObject>> {

    public final CloudCallback callback;

    public TimeZoneUpdateCallback(GatewayConfig api, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> resp) {
        // Neither handler checks for null, so the callback passed in must be non-null.
        callback.onSuccess(resp);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> resp) {
        callback.onError(resp);
    }
}
