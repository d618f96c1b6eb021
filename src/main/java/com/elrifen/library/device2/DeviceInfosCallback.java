/*
 * Relays the result of a request whose body is a ResponseBean holding a DeviceInfosBean to a
 * CloudCallback, passing the whole HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;

public class DeviceInfosCallback extends HttpCallback<ResponseBean<DeviceInfosBean>> {

    public final CloudCallback callback;

    public DeviceInfosCallback(CloudRequestService service, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<DeviceInfosBean>> resp) {
        // The callback is invoked without a null check, so it must not be null in either handler.
        callback.onSuccess(resp);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<DeviceInfosBean>> resp) {
        callback.onError(resp);
    }
}
