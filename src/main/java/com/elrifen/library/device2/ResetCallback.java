/*
 * Relays the reply to a reset request, a ResponseBean holding a raw JsonObject, to a CloudCallback
 * as the complete HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

public class ResetCallback extends HttpCallback<ResponseBean<JsonObject>> {

    public final CloudCallback callback;

    public ResetCallback(CloudRequestService service, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> resp) {
        // A null callback is allowed in both handlers and simply means the reply is not reported
        // anywhere.
        if(callback!=null) {
            callback.onSuccess(resp);
        }
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> resp) {
        if(callback!=null) {
            callback.onError(resp);
        }
    }
}
