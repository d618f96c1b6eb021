/*
 * Request body that names a device, its type, a model and a version string for an update query;
 * the type is stored as its int value and decoded back on read.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

public class UpdateRequestBean {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("type")
    public int deviceType;
    /**
     * Sent under the key mode, not model.
     */
    @SerializedName("mode")
    public String model;
    @SerializedName("version")
    public String version;

    /**
     * deviceType must be non-null, since toValue is called on it.
     */
    public UpdateRequestBean(String deviceID, DeviceType deviceType, String model, String version) {
        this.deviceID = deviceID;
        this.deviceType = deviceType.toValue();
        this.model = model;
        this.version = version;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }
}
