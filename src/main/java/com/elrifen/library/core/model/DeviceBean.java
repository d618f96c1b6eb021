/*
 * Gson-mapped entry for one connected device that keeps its type, status and association type as
 * raw integers, which the getters turn into enums.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceBean implements Comparable<DeviceBean> {

    @SerializedName("deviceId")
    public String deviceID;

    @SerializedName("mac")
    public String mac;

    @SerializedName("deviceType")
    public int deviceType;

    @SerializedName("aliasName")
    public String alias;

    @SerializedName("conTs")
    public long timeStamp;

    @SerializedName("conStatus")
    public int status;

    @SerializedName("conType")
    public int type;

    /**
     * The Expose flags only take effect when Gson is built to exclude fields without Expose; with
     * a default Gson this field is still serialized.
     */
    @Expose(deserialize = false, serialize = false)
    public boolean chosen;

    /**
     * Compares the other alias with this one, so sorting puts aliases in descending order; a null
     * alias on either side throws NullPointerException.
     */
    @Override
    public int compareTo(DeviceBean device) {
        return device.getAlias().compareTo(this.alias);
    }

    public String getAlias() {
        return alias;
    }

    public DeviceAssocStatus getAssocStatus() {
        return DeviceAssocStatus.valueFrom(status);
    }

    public DeviceAssocType getAssocType() {
        return DeviceAssocType.valueFrom(type);
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public int getDeviceTypeValue() {
        return deviceType;
    }

    public String getMac() {
        return mac;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Stores the numeric code, so the JSON field conType carries the new type.
     */
    public void setAssocType(DeviceAssocType type) {
        this.type = type.toValue();
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
