/*
 * Gson-mapped holder for a device-detail reply, with each section stored under its JSON key. base
 * stays a raw JsonObject and is parsed only on request.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.core.model.NewVersionBean;
import com.elrifen.library.core.model.TimeConfigBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceDetailsBean {
    // base info
    @SerializedName("base")
    public JsonObject base;
    // capability info
    @SerializedName("capability")
    public JsonObject capability;
    @SerializedName("networkConfig")
    public NetworkConfigBean networkConfig;
    @SerializedName("newFwversion")
    public NewVersionBean newVersion;
    @SerializedName("tfcardConfig")
    public TfCardConfig tfcardConfig;
    @SerializedName("timeConfig")
    public TimeConfigBean timeConfig;

    /**
     * Parses base into the caller's class with a fresh default Gson on each call, so type adapters
     * registered elsewhere do not apply. Any exception during parsing yields null instead of
     * propagating.
     */
    public <T> T getBaseInfo(Class<T> clazz) {
        try {
            return new Gson().fromJson(base, clazz);
        } catch (Exception ignore) {
        }
        return null;
    }

    public JsonObject getCapability() {
        return capability;
    }

    public NetworkConfigBean getNetworkConfig() {
        return networkConfig;
    }

    public NewVersionBean getNewVersion() {
        return newVersion;
    }

    public TfCardConfig getTfcardConfig() {
        return tfcardConfig;
    }

    public TimeConfigBean getTimeConfig() {
        return timeConfig;
    }
}
