package com.elrifen.library.business.model;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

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
     * V is erased at runtime, so this TypeToken does not carry the caller's type and the result
     * type depends on Gson's handling of the primitive.
     */
    public V getValue() {
        return new Gson().fromJson(value, new TypeToken<V>() {
        }.getType());
    }

    public boolean isSupport() {
        // Only exactly 1 counts as supported; any other number is false.
        return support == 1;
    }
}
