/*
 * An abstract Wi-Fi device model that adds online status, firmware and hardware versions, network
 * details and time-zone settings to AlfredDevice. It is filled either from a CommonDevice or from
 * a Parcel. writeToParcel writes the superclass data first and then these fields, in the order the
 * Parcel constructor reads them. isOnline derives connectivity from the stored status code.
 */
package com.elrifen.library.model;

import android.os.Parcel;

import com.elrifen.library.business.model.CommonDevice;
import com.elrifen.library.core.model.AbstractDevice;

public abstract class AlfredWifiDevice extends AlfredDevice {

    /**
     * onlineStatus : 设备状态(2:在线)
     * firmwareVer : 固件版本号
     * hardwareVer : 硬件版本号
     * ssid : 设备连接过的路由器名称
     * wlanMAC : 网层MAC地址
     * localIP : 本地IP地址
     * wifiSignal : 无线路由信号
     * tzName : 时区名称
     * tzValue : 时区差值
     * tzDistrict : 设置时区的地区
     */
    public int onlineStatus;
    public String firmwareVer;
    public String hardwareVer;
    public String  ssid;
    public String  wlanMAC;
    public String  localIP;
    public int     wifiSignal;
    public String  tzName;
    public int     tzValue;
    public String  tzDistrict;

    /**
     * super(in) must consume the parent's data first so the reads below start at the right Parcel
     * position. Their order must match writeToParcel.
     */
    public AlfredWifiDevice(Parcel in) {
        super(in);
        this.onlineStatus = in.readInt();
        this.firmwareVer = in.readString();
        this.hardwareVer = in.readString();
        this.ssid = in.readString();
        this.wlanMAC = in.readString();
        this.localIP = in.readString();
        this.wifiSignal = in.readInt();
        this.tzName = in.readString();
        this.tzValue = in.readInt();
        this.tzDistrict = in.readString();
    }

    /**
     * Passes ID, type and model to the parent constructor and copies the rest from the device's
     * getters. Network and time fields are filled only when their config objects are present.
     */
    public AlfredWifiDevice(CommonDevice<?> device) {
        super(device.getDeviceID(), device.getType(), device.getModel());
        this.onlineStatus = device.getStatus();

        this.firmwareVer = device.getFirmwareVer();
        this.hardwareVer = device.getHardwareVer();
        // Without a network config, ssid, wlanMAC and localIP stay null and wifiSignal stays 0.
        if (device.getNetworkConfig() != null) {
            this.ssid = device.getNetworkConfig().getSsid();
            this.wlanMAC = device.getNetworkConfig().getMac();
            this.localIP = device.getNetworkConfig().getIp();
            this.wifiSignal = device.getNetworkConfig().getWifiSignal();
        }

        // Without a time config, tzName and tzDistrict stay null and tzValue stays 0. tzDistrict
        // takes the config's getEnglish value.
        if (device.getTimeConfig() != null) {
            this.tzName = device.getTimeConfig().getName();
            this.tzValue = device.getTimeConfig().getValue();
            this.tzDistrict = device.getTimeConfig().getEnglish();
        }
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public String getLocalIP() {
        return localIP;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public String getSSID() {
        return ssid;
    }

    public String getTzDistrict() {
        return tzDistrict;
    }

    public String getTzName() {
        return tzName;
    }

    public int getTzValue() {
        return tzValue;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    public String getWlanMAC() {
        return wlanMAC;
    }

    /**
     * True only when the stored status equals AbstractDevice.STATUS_ONLINE; any other code counts
     * as offline.
     */
    public boolean isOnline() {
        return onlineStatus == AbstractDevice.STATUS_ONLINE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.onlineStatus);
        dest.writeString(this.firmwareVer);
        dest.writeString(this.hardwareVer);
        dest.writeString(this.ssid);
        dest.writeString(this.wlanMAC);
        dest.writeString(this.localIP);
        dest.writeInt(this.wifiSignal);
        dest.writeString(this.tzName);
        dest.writeInt(this.tzValue);
        dest.writeString(this.tzDistrict);
    }
}
