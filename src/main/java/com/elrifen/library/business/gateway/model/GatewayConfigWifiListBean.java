/*
 * Parses a gateway's "wifilist" reply and turns its hotspot entries into the shared AP hotspot
 * type, keeping their order.
 */
package com.elrifen.library.business.gateway.model;

import com.elrifen.library.business.wifidev.model.APConfigWifiHotspotBean;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GatewayConfigWifiListBean {
    @SerializedName("wifilist")
    public List<GatewayConfigWifiHotspotBean> hotspots;

    public List<APConfigWifiHotspotBean> convert() {
        List<APConfigWifiHotspotBean> result = new ArrayList<>();
        // A reply without "wifilist" leaves hotspots null and gives an empty list.
        if (hotspots != null)
            for (GatewayConfigWifiHotspotBean hotspot : hotspots) {
                // Each entry is copied field by field, and the constructor takes its arguments in
                // the order index, ssid, open, signal, channel.
                result.add(new APConfigWifiHotspotBean(hotspot.getIndex(), hotspot.getSsid(), hotspot.getOpen(), hotspot.getSignal(), hotspot.getChannel()));
            }
        return result;
    }
}
