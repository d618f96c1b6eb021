/*
 * Relays a third-party device bind result unchanged to a CloudCallback: success goes to onSuccess
 * and failure to onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TripartiteBindResponse;
import com.elrifen.library.response.HttpResponse;

/**
 * 三方设备绑定回调
 */
public class TripartiteBindCallback extends HttpCallback<ResponseBean<TripartiteBindResponse>> {

    /**
     * 回调接口
     */
    public final CloudCallback listener;

    public TripartiteBindCallback(AuthApi authApi, CloudCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(HttpResponse<ResponseBean<TripartiteBindResponse>> response) {
        // The listener is called directly without a null check, so it has to be set before the
        // response arrives.
        listener.onSuccess(response);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<TripartiteBindResponse>> response) {
        listener.onError(response);
    }
}
