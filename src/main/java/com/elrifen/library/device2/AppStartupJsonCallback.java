/*
 * Relays the outcome of an HTTP call whose body is a ResponseBean holding a raw Gson JsonObject to
 * a CloudCallback, passing the whole HttpResponse on unchanged.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

public class AppStartupJsonCallback extends HttpCallback<ResponseBean<JsonObject>> {

    public final CloudCallback callback;

    public AppStartupJsonCallback(AppStartupApi api, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<JsonObject>> resp) {
        // The callback may be null; the response is then dropped for both success and error.
        if(callback!=null) {
            callback.onSuccess(resp);
        }
    }

    @Override
    public void onError(HttpResponse<ResponseBean<JsonObject>> resp) {
        if(callback!=null) {
            callback.onError(resp);
        }
    }
}
