/*
 * Request body asking for the status of a device and, optionally, of its sub-devices. The
 * sub-devices reuse this same type, so requests can nest to any depth, and the enum type is stored
 * as its int value.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceStatusRequest {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("deviceType")
    public int deviceType;
    @SerializedName("subDevices")
    public List<DeviceStatusRequest> subDevices;

    public DeviceStatusRequest(String deviceID, DeviceType deviceType) {
        this.deviceID = deviceID;
        this.deviceType = deviceType.toValue();
        // Left null so Gson, which skips null fields by default, omits subDevices from the JSON.
        subDevices = null;
    }

    public DeviceStatusRequest(String deviceID, DeviceType deviceType, List<DeviceStatusRequest> subDevices) {
        this.deviceID = deviceID;
        this.deviceType = deviceType.toValue();
        this.subDevices = subDevices;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public List<DeviceStatusRequest> getSubDevices() {
        return subDevices;
    }
}
