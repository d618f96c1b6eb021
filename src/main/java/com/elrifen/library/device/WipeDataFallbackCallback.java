package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

// Wipes the device data once the removal request has finished
public class WipeDataFallbackCallback extends CloudCallback {
    public final DeviceUnbinder unbinder;

    public WipeDataFallbackCallback(DeviceUnbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onSucc(Object obj) {
        JsonObject jsonObject = (JsonObject) obj;
        // Runs the wipe on either outcome, so the unbind chain always ends there.
        DeviceUnbinder.wipeDeviceData(unbinder);
    }

    @Override
    public void onFail(Object obj) {
        CloudError cloudError = (CloudError) obj;
        DeviceUnbinder.wipeDeviceData(unbinder);
    }
}
