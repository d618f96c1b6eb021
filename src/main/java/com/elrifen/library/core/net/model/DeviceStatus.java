/*
 * Base status record of a device, mapped by Gson and extended by DoorLockStatus and GatewayStatus.
 * Sub-devices stay raw JsonObjects until a caller picks a concrete class through
 * getSubDevices(Class), and online state comes from the onlineStatus code.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatus {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("deviceType")
    public int deviceType;
    @SerializedName("onlineStatus")
    public int onlineStatus;//2: online
    /**
     * Kept untyped so each caller can decode the entries into its own sub-device class.
     */
    @SerializedName("subDevices")
    public List<JsonObject> subDevices;

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return DeviceType.valueFrom(deviceType);
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public List<JsonObject> getSubDevices() {
        return subDevices;
    }

    /**
     * Returns a new list, empty when subDevices is null or empty; an entry that Gson fails to
     * convert is skipped, so the result can be shorter than the source list.
     */
    public <T> List<T> getSubDevices(Class<T> cls) {
        List<T> devices = new ArrayList<>();
        if (subDevices != null && subDevices.size() != 0) {
            for (JsonObject device : subDevices) {
                try {
                    devices.add(new Gson().fromJson(device, cls));
                } catch (Exception e) {
                }
            }
        }
        return devices;
    }

    public boolean isOnline() {
        return onlineStatus == 2;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }
}
