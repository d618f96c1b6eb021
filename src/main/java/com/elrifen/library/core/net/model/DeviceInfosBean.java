/*
 * Wraps the infos array of a reply; getInfos returns null when the key is absent.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceInfosBean {
    @SerializedName("infos")
    public List<DeviceInfoBean> infos;

    public List<DeviceInfoBean> getInfos() {
        return infos;
    }
}
