/*
 * Runs after a lock's device-side removal. On success or failure alike, it asks the gateway
 * configuration service to unbind the same device, then wipes its data through
 * WipeDataFallbackCallback.
 */
package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.device2.ByteCodec;

// Device remove callback
public class DeviceRemoveCallback extends CloudCallback {

    public final DeviceUnbinder unbinder;

    public DeviceRemoveCallback(DeviceUnbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onSucc(Object obj) {
        ByteCodec.gatewayConfig.unbindDevice(null, unbinder.deviceId, unbinder.deviceType, new WipeDataFallbackCallback(unbinder));
    }

    @Override
    public void onFail(Object obj) {
        ByteCodec.gatewayConfig.unbindDevice(null, unbinder.deviceId, unbinder.deviceType, new WipeDataFallbackCallback(unbinder));
    }
}
