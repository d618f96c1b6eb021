/*
 * Wraps the appConfig object of a reply into an SdcConfig.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class SdcBean {
    @SerializedName("appConfig")
    public SdcConfig config;

    public SdcConfig getConfig() {
        return config;
    }
}
