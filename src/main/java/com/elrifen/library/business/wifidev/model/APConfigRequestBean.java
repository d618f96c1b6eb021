/*
 * Base of the access-point request beans here; it serialises the command name under the "request"
 * key, and subclasses add their own fields.
 */
package com.elrifen.library.business.wifidev.model;

import com.google.gson.annotations.SerializedName;

public class APConfigRequestBean {

    @SerializedName("request")
    public String request;

    public APConfigRequestBean(String request) {
        this.request = request;
    }

}
