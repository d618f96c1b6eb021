/*
 * One device's details as returned by the server; the raw deviceType int is decoded into a
 * DeviceType on each getType call, and info maps to DeviceDetailsBean.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.business.model.DeviceDetailsBean;
import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

public class DeviceInfoBean {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("deviceType")
    public int type;
    @SerializedName("info")
    public DeviceDetailsBean details;

    public DeviceDetailsBean getDetails() {
        return details;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getType() {
        return DeviceType.valueFrom(type);
    }
}
