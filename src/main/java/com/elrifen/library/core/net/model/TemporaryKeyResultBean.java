/*
 * Holds a temporary key read from the rpassword field of a reply.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class TemporaryKeyResultBean {
    @SerializedName("rpassword")
    public String key;

    public String getKey() {
        return key;
    }
}
