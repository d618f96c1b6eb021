/*
 * Full time zone reply from Gson: the list of zones, the list of localized districts, and a
 * version string for the data set.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimeZoneInfo {
    @SerializedName("timeZones")
    public List<TimeZoneBean> timeZoneBeans;
    @SerializedName("tzDistricts")
    public List<TimeZoneDistrict> timeZoneDistricts;
    @SerializedName("version")
    public String version;

    public List<TimeZoneBean> getTimeZoneBeans() {
        return timeZoneBeans;
    }

    public List<TimeZoneDistrict> getTimeZoneDistricts() {
        return timeZoneDistricts;
    }

    public String getVersion() {
        return version;
    }
}
