/*
 * One time zone entry from a TimeZoneInfo reply, with GMT, UTC and descriptive strings plus an int
 * value, all writable through setters as well as by Gson.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class TimeZoneBean {
    @SerializedName("tzGmt")
    public String gmt;
    @SerializedName("tzName")
    public String name;
    @SerializedName("tzString")
    public String string;
    @SerializedName("tzUtc")
    public String utc;
    /**
     * Filled from tzValue; it stays 0 when the key is missing, because Gson does not set absent
     * primitives.
     */
    @SerializedName("tzValue")
    public int value;

    public String getGMT() {
        return gmt;
    }

    public String getName() {
        return name;
    }

    public String getString() {
        return string;
    }

    public String getUTC() {
        return utc;
    }

    public int getValue() {
        return value;
    }

    public void setGMT(String gmt) {
        this.gmt = gmt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setString(String string) {
        this.string = string;
    }

    public void setUTC(String utc) {
        this.utc = utc;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
