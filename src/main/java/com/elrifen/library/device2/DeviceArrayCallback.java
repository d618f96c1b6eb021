/*
 * Relays a JSON-array result unchanged to a CloudCallback, success to onSuccess and failure to
 * onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonArray;

/**
 * JSON数组结果回调
 */
public class DeviceArrayCallback extends HttpCallback<ResponseBean<JsonArray>> {

    /**
     * 回调接口
     */
    public final CloudCallback listener;

    public DeviceArrayCallback(DeviceApi deviceApi, CloudCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonArray>> response) {
        // The listener is not checked for null, so it must be set before the request completes.
        listener.onSuccess(response);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonArray>> response) {
        listener.onError(response);
    }
}
