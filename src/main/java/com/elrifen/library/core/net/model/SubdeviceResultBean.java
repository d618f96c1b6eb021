/*
 * Result of a sub-device check that links a master device id to a sub-device id with a status
 * code.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class SubdeviceResultBean {
    /**
     * Named values for status; getStatus returns the raw int, so callers compare it against these.
     */
    public static final int STATUS_NO_RESPONSE = 0;
    public static final int STATUS_ASSOCIABLE = 1;
    public static final int STATUS_NOT_ASSOCIABLE = 2;
    @SerializedName("deviceid")
    public String masterID;
    @SerializedName("subDeviceId")
    public String slaveID;
    @SerializedName("status")
    public int status;

    public String getMasterID() {
        return masterID;
    }

    public String getSlaveID() {
        return slaveID;
    }

    public int getStatus() {
        return status;
    }
}
