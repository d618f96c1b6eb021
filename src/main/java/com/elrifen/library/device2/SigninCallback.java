/*
 * Relays a sign-in result to a CloudCallback when one is set, success to onSuccess and failure to
 * onError.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.response.HttpResponse;

/**
 * 登录回调
 */
public class SigninCallback extends HttpCallback<ResponseBean<SigninBean>> {

    /**
     * 回调接口
     */
    public final CloudCallback listener;

    public SigninCallback(AuthApi authApi, CloudCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<SigninBean>> response) {
        // With a null listener both methods do nothing, so a sign-in request can be sent without
        // one and its result is then dropped.
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    @Override
    public void onError(HttpResponse<ResponseBean<SigninBean>> response) {
        if (listener != null) {
            listener.onError(response);
        }
    }
}
