/*
 * Passes SDK_INIT HTTP results, errors and successes alike, unchanged to a CloudCallback, and does
 * nothing when that callback is null.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SdkInitResponseBean;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.response.HttpResponse;

/**
 * 初始化回调包装
 *
 */
public class SdkInitCallbackWrapper extends HttpCallback<ResponseBean<SdkInitResponseBean>> {

    /**
     * May be null; each handler checks it before forwarding the HttpResponse untouched.
     */
    public final CloudCallback callback;

    public SdkInitCallbackWrapper(SdkUrlConfig config, CloudCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onError(HttpResponse<ResponseBean<SdkInitResponseBean>> response) {
        if (callback != null) {
            callback.onError(response);
        }
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<SdkInitResponseBean>> response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }
}
