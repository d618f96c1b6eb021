package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

// Wipes the device data once the removal request has finished
public class WipeDataCallback extends CloudCallback {
    public final DeviceUnbinder unbinder;

    public WipeDataCallback(DeviceUnbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onSucc(Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        // The wipe runs whether the removal succeeded or failed.
        DeviceUnbinder.wipeDeviceData(unbinder);
    }

    @Override
    public void onFail(Object obj) {
        CloudError cloudError = (CloudError) obj;
        DeviceUnbinder.wipeDeviceData(unbinder);
    }
}
