/*
 * Wraps the devices array of an update check reply as UpdateCheckResultBean items, or null when
 * absent.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateCheckResponseBean {
    @SerializedName("devices")
    public List<UpdateCheckResultBean> results;

    public List<UpdateCheckResultBean> getResults() {
        return results;
    }
}
