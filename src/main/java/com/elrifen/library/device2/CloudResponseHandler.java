/*
 * Relays the result of a device status request, a ResponseBean holding a DeviceStatusResponse, to
 * a CloudCallback as the complete HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.DeviceStatusResponse;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.response.HttpResponse;

public class CloudResponseHandler extends HttpCallback<ResponseBean<DeviceStatusResponse>> {

    public final CloudCallback callback;

    public CloudResponseHandler(CloudRequestService service, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<DeviceStatusResponse>> resp) {
        // Null callbacks are tolerated in both handlers; the response is then ignored.
        if(callback!=null) {
            callback.onSuccess(resp);
        }
    }

    @Override
    public void onError(HttpResponse<ResponseBean<DeviceStatusResponse>> resp) {
        if(callback!=null) {
            callback.onError(resp);
        }
    }
}
