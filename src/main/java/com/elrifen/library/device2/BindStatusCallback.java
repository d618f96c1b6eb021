/*
 * Relays a bind-status result unchanged to a CloudCallback, success to onSuccess and failure to
 * onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.BindStatusBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;

/**
 * 获取绑定状态回调
 */
public class BindStatusCallback extends HttpCallback<ResponseBean<BindStatusBean>> {

    /**
     * 回调接口
     */
    public final CloudCallback listener;

    public BindStatusCallback(AuthApi authApi, CloudCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(HttpResponse<ResponseBean<BindStatusBean>> response) {
        // The listener is used without a null check, so a null listener throws a
        // NullPointerException when the response is delivered.
        listener.onSuccess(response);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<BindStatusBean>> response) {
        listener.onError(response);
    }
}
