/*
 * Base of access-point replies; it reads the command name from the "response" key.
 */
package com.elrifen.library.business.wifidev.model;

import com.google.gson.annotations.SerializedName;

public class APConfigResponseBean {

    @SerializedName("response")
    public String command;

    public String getCommand() {
        return command;
    }

}
