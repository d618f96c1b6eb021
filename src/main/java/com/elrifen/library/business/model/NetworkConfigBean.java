/*
 * Holds a device's reported Wi-Fi state, filled by Gson from the JSON names on its fields, and
 * formats the signal strength for display.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * 网络配置
 */
public class NetworkConfigBean {
    /* Wi-Fi 信号 */
    @SerializedName("wifiSignal")
    public int wifiSignal;

    /* 局域网段IP地址 */
    @SerializedName("localIp")
    public String ip;

    /* 局域网段MAC地址 */
    @SerializedName("wlanMac")
    public String mac;

    /* Wi-Fi名称 */
    @SerializedName("ssid")
    public String ssid;

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    public String printWifiSignal() {
        String result;
        // Only negative readings print as dBm, e.g. -55 gives "-55 dBm"; zero or positive,
        // including an unset 0, gives N/A.
        if (wifiSignal < 0) {
            result = String.format(Locale.getDefault(), "%d dBm", wifiSignal);
        } else {
            result = "N/A";
        }
        return result;
    }
}
