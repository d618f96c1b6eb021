/*
 * Gson-mapped general details of a device: master and slave links, type code, vendor, model,
 * access key strings and context, with getters and a single setter for the master link.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceGeneralBean {

    @SerializedName("deviceId")
    public String deviceID;

    /**
     * ID of this device's master; DeviceListBean sets it to an empty string when it unassigns the
     * slave.
     */
    @SerializedName("master")
    public String master;

    /**
     * The initializer only covers an absent field; an explicit JSON null replaces it with null,
     * which DeviceListBean checks for.
     */
    @SerializedName("slaves")
    public List<String> slaves = new ArrayList<>();

    @SerializedName("deviceType")
    public int deviceType;

    @SerializedName("vendorCode")
    public String vendor;

    @SerializedName("deviceMode")
    public String model;

    @SerializedName("accessPubKey")
    public String accessPubKey;

    @SerializedName("accessPriKey")
    public String accessPriKey;

    @SerializedName("context")
    public String context;

    public String getAccessPriKey() {
        return accessPriKey;
    }

    public String getAccessPubKey() {
        return accessPubKey;
    }

    public String getContext() {
        return context;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public String getMaster() {
        return master;
    }

    public String getModel() {
        return model;
    }

    public List<String> getSlaves() {
        return slaves;
    }

    public int getTypeValue() {
        return deviceType;
    }

    public String getVendor() {
        return vendor;
    }

    public void setMaster(String master) { this.master = master; }
}
