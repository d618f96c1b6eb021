package com.elrifen.library.business.model;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

public class Capability<V> {
    @SerializedName("range")
    public String ranges;
    @SerializedName("enable")
    public int    support;
    @SerializedName("value")
    public JsonPrimitive value;

    public String getRanges() {
        return ranges;
    }

    /**
     * V is erased at runtime, so the value is read as a plain Object: numbers become Double.
     */
    @SuppressWarnings("unchecked")
    public V getValue() {
        return (V) new Gson().fromJson(value, Object.class);
    }

    public boolean isSupport() {
        // Only exactly 1 counts as supported; any other number is false.
        return support == 1;
    }
}
