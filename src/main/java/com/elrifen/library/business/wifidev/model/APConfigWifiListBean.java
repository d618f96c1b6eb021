/*
 * Gson wrapper for the device's hotspot list under "wl", plus a static helper that maps those
 * entries to AlfredHotspot objects.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.AlfredHotspot;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class APConfigWifiListBean {
    @SerializedName("wl")
    public List<APConfigWifiHotspotBean> hotspots;

    /**
     * Keeps the list order and returns a new list; a null list, or a null element within it,
     * throws NullPointerException.
     */
    public static List<AlfredHotspot> convert(List<APConfigWifiHotspotBean> hotspots) {
        List<AlfredHotspot> result = new ArrayList<>();
        for (APConfigWifiHotspotBean hotspot : hotspots) {
            result.add(hotspot.convertHotSpot());
        }
        return result;
    }

    public List<APConfigWifiHotspotBean> getHotspots() {
        return hotspots;
    }
}
