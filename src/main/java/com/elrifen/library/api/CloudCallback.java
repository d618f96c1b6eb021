/*
 * Adapts HTTP callbacks that carry a ResponseBean into the onSucc/onFail pair, turning transport
 * failures and server error codes into CloudError values. Before either result callback runs, the
 * request's tag is copied into the public tag field so handlers can read it through getTag.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.CloudError;

public abstract class CloudCallback<T> extends HttpCallback<ResponseBean<T>> implements ResultCallback<T, CloudError> {

    public Object tag;

    public Object getTag() {
        return tag;
    }

    @Override
    public void onError(HttpResponse<ResponseBean<T>> response) {
        super.onError(response);
        // The tag is reset first, so a tag from an earlier call is not reported when reading the
        // new one fails.
        tag = null;
        try {
            tag = response.rawCall.request().tag();
        } catch (Exception e) {
            // 获取不到 tag 时忽略
        } finally {
            try {
                // Transport errors use code -1 with the throwable's message; if getting that
                // message throws, a default CloudError is passed instead.
                onFail(new CloudError(-1, response.throwable.getMessage()));
            } catch (Exception e) {
                onFail(new CloudError());
            }
        }
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<T>> r) {
        ResponseBean<T> response = r.body;
        tag = null;
        try {
            tag = r.rawCall.request().tag();
        } catch (Exception e) {
            // 获取不到 tag 时忽略
        } finally {
            try {
                // Only a successful body delivers result; otherwise the server's code and message
                // become the CloudError. A null body, or an exception thrown inside onSucc, lands
                // in the catch, so onFail can run after onSucc has started.
                if (response.isSuccess()) {
                    onSucc(response.result);
                } else {
                    onFail(new CloudError(response.getResultCode(), response.message));
                }
            } catch (Exception e) {
                onFail(new CloudError());
            }
        }
    }
}
