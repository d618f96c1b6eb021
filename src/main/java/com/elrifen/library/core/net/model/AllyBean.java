/*
 * Holds one ally entry that Gson fills from the JSON keys allyName, username and allyCode; the
 * fields are public and also read through getters.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class AllyBean {
    @SerializedName("allyName")
    public String allyName;
    @SerializedName("username")
    public String username;
    @SerializedName("allyCode")
    public String allyCode;

    public String getAllyCode() {
        return allyCode;
    }

    public String getAllyName() {
        return allyName;
    }

    public String getUsername() {
        return username;
    }
}
