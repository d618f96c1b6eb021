/*
 * Gson-mapped time zone entry. The JSON keys tzValue, tzName and tzDistrict fill value, name and
 * english, and each field has a plain getter and setter for code that builds or edits entries by
 * hand.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

public class TimeConfigBean {

    @SerializedName("tzValue")
    public int value;

    @SerializedName("tzName")
    public String name;

    @SerializedName("tzDistrict")
    public String english;

    public String getEnglish() {
        return english;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
