/*
 * Serves as a serializable base for capability models, giving each one a model string read from
 * the JSON key "mode".
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

abstract public class Capabilities implements Serializable {
    /**
     * A fixed UID keeps this class's part of a serialized object readable across builds as long as
     * the value stays the same.
     */
    public static final long serialVersionUID = -6240038490813393267L;
    @SerializedName("mode")
    public String model;

    public String getModel() {
        return model;
    }
}
