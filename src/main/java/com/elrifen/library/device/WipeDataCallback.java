package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;

// Wipes the device data once the removal request has finished
public class WipeDataCallback extends CloudCallback {
    public final DeviceUnbinder unbinder;

    public WipeDataCallback(DeviceUnbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onSucc(Object obj) {
        // The wipe runs whether the removal succeeded or failed.
        DeviceUnbinder.wipeDeviceData(unbinder);
    }

    @Override
    public void onFail(Object obj) {
        DeviceUnbinder.wipeDeviceData(unbinder);
    }
}
