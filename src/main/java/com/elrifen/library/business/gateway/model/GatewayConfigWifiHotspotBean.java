/*
 * Holds one hotspot entry of a gateway's scan reply, which Gson maps from short JSON keys such as
 * "ch" and "i".
 */
package com.elrifen.library.business.gateway.model;

import com.google.gson.annotations.SerializedName;

public class GatewayConfigWifiHotspotBean {
    @SerializedName("ch")
    public int channel;
    @SerializedName("i")
    public int index = -1;
    @SerializedName("open")
    public int open;
    @SerializedName("signal")
    public int signal;
    @SerializedName("ssid")
    public String ssid;

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public int getOpen() {
        return open;
    }

    public int getSignal() {
        return signal;
    }

    public String getSsid() {
        return ssid;
    }
}
