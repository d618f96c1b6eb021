/*
 * Result of a third-party bind check for one device, with the server's retCode kept as a raw int.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class TripartiteBindCheckResponse {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("retCode")
    public int code;

    public int getCode() {
        return code;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
