/*
 * Relays a JSON-object result unchanged to a CloudCallback, success to onSuccess and failure to
 * onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

public class AuthJsonCallback extends HttpCallback<ResponseBean<JsonObject>> {

    /**
     * 回调接口
     */
    public final CloudCallback listener;

    public AuthJsonCallback(AuthApi authApi, CloudCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
        // The listener is called without a null check, so it must be set when the request
        // completes.
        listener.onSuccess(response);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
        listener.onError(response);
    }
}
