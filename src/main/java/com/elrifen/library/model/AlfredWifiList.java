/*
 * A plain mutable holder that describes a device and its Wi-Fi part side by side. It keeps a
 * serial number, hardware version and software version under the device and wifi prefixes, plus a
 * model string and a list of AlfredHotspot entries. Getters and setters store and return each
 * field as is.
 */
package com.elrifen.library.model;

import java.util.List;

public class AlfredWifiList {
    public String deviceSerialNum;
    public String deviceHardwareVer;
    public String deviceSoftwareVer;

    public String model;

    public String wifiSerialNum;
    public String wifiHardwareVer;
    public String wifiSoftwareVer;

    /**
     * Null until setHotspots or a direct assignment gives it a value. The setter keeps the
     * caller's list reference, so later changes to that list show through getHotspots.
     */
    public List<AlfredHotspot> hotspots;

    public String getDeviceHardwareVer() {
        return deviceHardwareVer;
    }

    public String getDeviceSerialNum() {
        return deviceSerialNum;
    }

    public String getDeviceSoftwareVer() {
        return deviceSoftwareVer;
    }

    public List<AlfredHotspot> getHotspots() {
        return hotspots;
    }

    public String getModel() {
        return model;
    }

    public String getWifiHardwareVer() {
        return wifiHardwareVer;
    }

    public String getWifiSerialNum() {
        return wifiSerialNum;
    }

    public String getWifiSoftwareVer() {
        return wifiSoftwareVer;
    }

    public void setDeviceHardwareVer(String deviceHardwareVer) {
        this.deviceHardwareVer = deviceHardwareVer;
    }

    public void setDeviceSerialNum(String deviceSerialNum) {
        this.deviceSerialNum = deviceSerialNum;
    }

    public void setDeviceSoftwareVer(String deviceSoftwareVer) {
        this.deviceSoftwareVer = deviceSoftwareVer;
    }

    public void setHotspots(List<AlfredHotspot> hotspots) {
        this.hotspots = hotspots;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setWifiHardwareVer(String wifiHardwareVer) {
        this.wifiHardwareVer = wifiHardwareVer;
    }

    public void setWifiSerialNum(String wifiSerialNum) {
        this.wifiSerialNum = wifiSerialNum;
    }

    public void setWifiSoftwareVer(String wifiSoftwareVer) {
        this.wifiSoftwareVer = wifiSoftwareVer;
    }
}
