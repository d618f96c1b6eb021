/*
 * Holds the success flag of an update reply, which is false when the key is absent.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class UpdateResponseBean {
    @SerializedName("success")
    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
