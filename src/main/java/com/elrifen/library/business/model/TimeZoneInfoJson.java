/*
 * Gson wrapper whose "timeZones" array becomes the list of TimeZoneJson entries; the list stays
 * null if the key is absent.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimeZoneInfoJson {

    @SerializedName("timeZones")
    public List<TimeZoneJson> timezones;

    public List<TimeZoneJson> getTimezones() {
        return timezones;
    }

}
