/*
 * One scanned hotspot as the device reports it, with single-letter JSON keys for index, SSID, open
 * flag, signal and channel. convertHotSpot copies these values into an AlfredHotspot, and
 * APConfigWifiListBean applies it to each entry of a list.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.AlfredHotspot;
import com.google.gson.annotations.SerializedName;

public class APConfigWifiHotspotBean {

    @SerializedName("i")
    public int index;
    @SerializedName("ss")
    public String ssid;
    @SerializedName("o")
    public int open;
    @SerializedName("s")
    public int signal;
    @SerializedName("c")
    public int channel;

    public APConfigWifiHotspotBean(int index, String ssid, int open, int signal, int channel) {
        this.index = index;
        this.ssid = ssid;
        this.open = open;
        this.signal = signal;
        this.channel = channel;
    }

    /**
     * The open field is passed on as the raw int, not as the boolean from isOpen.
     */
    public AlfredHotspot convertHotSpot() {
        AlfredHotspot hotspot = new AlfredHotspot();
        hotspot.setIndex(index);
        hotspot.setSsid(ssid);

        hotspot.setOpen(open);

        hotspot.setSignal(signal);

        hotspot.setChannel(channel);

        return hotspot;
    }

    public int getChannel() {
        return channel;
    }

    public int getIndex() {
        return index;
    }

    public int getSignal() {
        return signal;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Any nonzero value counts as open; only 0 reads as not open.
     */
    public boolean isOpen() {
        return open != 0;
    }
}
