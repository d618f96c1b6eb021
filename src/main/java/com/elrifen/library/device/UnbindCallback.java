/*
 * Handles the cloud unbind result for a DeviceUnbinder. Success continues to a device-side removal
 * chosen by the stored device type. Failure ends the unbind by passing the cloud error to the
 * caller's callback and clearing that callback and the device id.
 */
package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.GatewayConfig;
import com.elrifen.library.device2.LockJsonCallback;
import com.elrifen.library.model.CloudError;

import org.json.JSONException;
import org.json.JSONObject;

// Device unbind callback
public class UnbindCallback extends CloudCallback {
    public final DeviceUnbinder unbinder;

    public UnbindCallback(DeviceUnbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onSucc(Object obj) {
        // UnbindCallback: once the cloud unbind succeeds, the device-side removal runs next, and
        // the data wipe is reached by both of its outcomes.
        // if unbound in cloud, should also removed on device
        switch (unbinder.deviceType) {
            // Locks are removed through the device API with DeviceRemoveCallback, which adds a
            // gateway configuration unbind before the wipe. Gateways are removed by a direct
            // remove request whose WipeDataCallback wipes on either outcome.
            case DOOR_LOCK:
            case WIFI_LOCK:
                ByteCodec.deviceApi.unbindDevice(unbinder.deviceId, new DeviceRemoveCallback(unbinder));
                break;
            case GATEWAY:
                GatewayConfig gatewayConfig = ByteCodec.gatewayConfig;
                JSONObject body = new JSONObject();
                try {
                    body.put("deviceId", unbinder.deviceId);
                } catch (JSONException e) {
                }
                String url = gatewayConfig.getBaseUrl() + "/v1/remove";
                new PostRequest<>(url).tag(gatewayConfig).upJson(gatewayConfig.buildParams(body))
                        .execute(new LockJsonCallback(gatewayConfig, new WipeDataCallback(unbinder)));
                break;
        }
    }

    @Override
    public void onFail(Object obj) {
        CloudError cloudError = (CloudError) obj;
        // In this chain, only a failed cloud unbind reaches the caller as a failure; every later
        // step ends in success.
        if (unbinder.callback != null) {
            unbinder.callback.onFail(cloudError);
            unbinder.callback = null;
        }
        unbinder.deviceId = null;
    }
}
