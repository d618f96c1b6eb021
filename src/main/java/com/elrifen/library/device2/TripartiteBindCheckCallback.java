/*
 * Relays the result of the third-party bind pre-check unchanged to a CloudCallback, success to
 * onSuccess and failure to onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TripartiteBindCheckResponse;
import com.elrifen.library.response.HttpResponse;

/**
 * 三方设备绑定前检查
 */
public class TripartiteBindCheckCallback extends HttpCallback<ResponseBean<TripartiteBindCheckResponse>> {

    /**
     * 回调接口
     */
    public final CloudCallback listener;

    public TripartiteBindCheckCallback(AuthApi authApi, CloudCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(HttpResponse<ResponseBean<TripartiteBindCheckResponse>> response) {
        // The listener is used without a null check, so a null listener throws a
        // NullPointerException once the check result is delivered.
        listener.onSuccess(response);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<TripartiteBindCheckResponse>> response) {
        listener.onError(response);
    }
}
