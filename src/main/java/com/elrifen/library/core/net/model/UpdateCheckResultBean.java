/*
 * Per-device update check result that adds to the NewVersionBean fields the device id and the
 * type, which is read from the type key and decoded on each getDeviceType call.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.core.model.NewVersionBean;
import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

public class UpdateCheckResultBean extends NewVersionBean {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("type")
    public int deviceType;

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }
}
