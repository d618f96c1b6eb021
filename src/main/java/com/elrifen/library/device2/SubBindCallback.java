/*
 * Forwards the bind HTTP response, error or success, straight to the wrapped CloudCallback without
 * reading its JsonObject body.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

/**
 * JsonObject包装回调，直接转发
 *
 */
public class SubBindCallback extends HttpCallback<ResponseBean<JsonObject>> {

    /**
     * Must be non-null, since neither handler checks it before calling through.
     */
    public final CloudCallback callback;

    public SubBindCallback(AuthApi host, CloudCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
        callback.onError(response);
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
        callback.onSuccess(response);
    }
}
