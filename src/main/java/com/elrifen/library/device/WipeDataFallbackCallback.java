/*
 * Ends the unbind after the gateway configuration unbind that DeviceRemoveCallback issues. Success
 * and failure both call wipeDeviceData, so the caller's callback gets success either way.
 */
package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;

// Wipes the device data once the removal request has finished
public class WipeDataFallbackCallback extends CloudCallback {
    public final DeviceUnbinder unbinder;

    public WipeDataFallbackCallback(DeviceUnbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onSucc(Object obj) {
        DeviceUnbinder.wipeDeviceData(unbinder);
    }

    @Override
    public void onFail(Object obj) {
        DeviceUnbinder.wipeDeviceData(unbinder);
    }
}
