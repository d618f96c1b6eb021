/*
 * Holds the value array of a status reply as raw JsonObjects, converted with Gson on demand either
 * one at a time by index or all at once into a chosen class.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatusResponse {
    @SerializedName("value")
    public List<JsonObject> devices;

    /**
     * Returns null for a null list, for an index outside 0 to size-1, or for an entry Gson cannot
     * convert; index 3 on a list of three gives null.
     */
    public <T> T getDevice(int index, Class<T> cls) {
        T t = null;
        if (devices == null || index < 0 || index >= devices.size()) {
            return t;
        }
        try {
            t = new Gson().fromJson(devices.get(index), cls);
        } catch (Exception e) {
        }
        return t;
    }

    public List<JsonObject> getDevices() {
        return devices;
    }

    public <T> List<T> getDevices(Class<T> cls) {
        List<T> devices = new ArrayList<>();
        if (this.devices != null && this.devices.size() != 0) {
            for (JsonObject device : this.devices) {
                try {
                    devices.add(new Gson().fromJson(device, cls));
                } catch (Exception e) {
                }
            }
        }
        return devices;
    }
}
