/*
 * Gson target for the gateway capability JSON, with each field mapped from its JSON key. Gateway
 * reads the two time-zone values and the comma-separated sub-device type codes.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

public class GatewayCapability {
    @SerializedName("timeZoneVersion")
    public int timeZoneVersion;
    @SerializedName("newtz")
    public int newTimeZone;
    @SerializedName("supportSubDevTypes")
    public String supportSubDevTypes;   //支持的子设备

    public int getTimeZoneVersion() {
        return timeZoneVersion;
    }

    public int getNewTimeZone() {
        return newTimeZone;
    }

    public String getSupportSubDevTypes() {
        return supportSubDevTypes;
    }
}
