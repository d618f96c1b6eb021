/*
 * Relays a subdevice result unchanged to a CloudCallback, success to onSuccess and failure to
 * onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SubdeviceResultBean;
import com.elrifen.library.response.HttpResponse;

/**
 * 子设备结果回调
 */
public class SubdeviceResultCallback extends HttpCallback<ResponseBean<SubdeviceResultBean>> {

    /**
     * 监听器
     */
    public final CloudCallback listener;

    public SubdeviceResultCallback(GatewayConfig gatewayConfig, CloudCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(HttpResponse<ResponseBean<SubdeviceResultBean>> response) {
        // No null check is made, so a null listener throws a NullPointerException when the
        // response is delivered.
        listener.onSuccess(response);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<SubdeviceResultBean>> response) {
        listener.onError(response);
    }
}
