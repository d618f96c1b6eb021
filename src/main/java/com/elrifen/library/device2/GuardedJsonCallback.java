/*
 * Relays a JSON-object result to a CloudCallback when one is set. A null listener makes both
 * onSuccess and onError do nothing, so callers may omit it.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

/**
 * 监听器可为空的JSON结果回调
 */
public class GuardedJsonCallback extends HttpCallback<ResponseBean<JsonObject>> {

    /**
     * 监听器
     */
    public final CloudCallback listener;

    public GuardedJsonCallback(DeviceApi deviceApi, CloudCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
        // The check lets the result be dropped without a NullPointerException when no listener was
        // given.
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
        if (listener != null) {
            listener.onError(response);
        }
    }
}
