/*
 * Relays the outcome of an HTTP call whose body is a ResponseBean holding an SdcBean to a
 * CloudCallback, handing over the full HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SdcBean;
import com.elrifen.library.response.HttpResponse;

public class AppStartupRequestCallback extends HttpCallback<ResponseBean<SdcBean>> {

    public final CloudCallback callback;

    public AppStartupRequestCallback(AppStartupApi api, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<SdcBean>> resp) {
        // A null callback is accepted here and in onError; the result is then silently discarded.
        if(callback!=null) {
            callback.onSuccess(resp);
        }
    }

    @Override
    public void onError(HttpResponse<ResponseBean<SdcBean>> resp) {
        if(callback!=null) {
            callback.onError(resp);
        }
    }
}
