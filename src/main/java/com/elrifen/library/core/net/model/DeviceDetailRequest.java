/*
 * Request body for device details, filled by the constructor, which turns the device type into its
 * int value and the share flag into 1 or 0 before Gson serializes the public fields.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.SerializedName;

public class DeviceDetailRequest {
    @SerializedName("scopes")
    public String[] scopes;
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("deviceType")
    public int type;
    @SerializedName("isshare")
    public int share;
    @SerializedName("deviceMode")
    public String model;

    /**
     * type must be non-null, since toValue is called on it; scopes is varargs, so a call with no
     * scopes stores an empty array.
     */
    public DeviceDetailRequest(String deviceID, DeviceType type, String model, boolean isShare, String... scopes) {
        this.deviceID = deviceID;
        this.type = type.toValue();
        this.model = model;
        this.scopes = scopes;
        share = isShare ? 1 : 0;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getModel() {
        return model;
    }

    public String[] getScopes() {
        return scopes;
    }

    public int getShare() {
        return share;
    }

    public int getType() {
        return type;
    }

    public boolean isShare() {
        return share == 1;
    }
}
