/*
 * Base model for devices read from JSON by Gson, where each subclass names itself as DEVICE so
 * that setDetails can copy fields from an instance of the same type. An instance is built from a
 * DeviceBean plus optional general info. buildDetailRequest names the scopes held in detailScopes,
 * and setDetails(device, details) copies the serialized fields and fills the network, time and
 * new-version configs. Until then those configs are null, and the Wi-Fi and hotspot helpers fall
 * back to 0, "N/A" or null. Online state lives in onlineStatus, which getStatus and setStatus read
 * and write.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.model.NewVersionBean;
import com.elrifen.library.core.model.TimeConfigBean;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.DeviceType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonDevice<DEVICE extends CommonDevice<DEVICE>>
        extends AbstractDevice<DEVICE>
        implements Comparable<CommonDevice<DEVICE>> {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("aliasName")
    public String alias;
    @SerializedName("deviceMode")
    public String model;
    @SerializedName("deviceType")
    public int type;
    @SerializedName("vendorCode")
    public String vendor;
    @SerializedName("onlineStatus")
    public int onlineStatus;
    @SerializedName("fwVersion")
    public String firmwareVer;
    @SerializedName("hardVersion")
    public String hardwareVer;

    @Expose(deserialize = false, serialize = false)
    public NetworkConfigBean networkConfigBean;
    @Expose(deserialize = false, serialize = false)
    public TimeConfigBean timeConfig;
    @Expose(deserialize = false, serialize = false)
    public NewVersionBean newVersion;

    /**
     * Scope names that buildDetailRequest sends, in list order. The constructor seeds three; the
     * list is public and mutable, so whatever it holds at request time is sent.
     */
    @Expose(deserialize = false, serialize = false)
    public List<String> detailScopes;

    /**
     * device must be non-null because its ID and alias are read at once. deviceGeneralBean may be
     * null, which gives an empty model and vendor and type code 0. Firmware and hardware versions
     * stay null until setDetails copies them.
     */
    public CommonDevice(int onlineStatus, boolean shared, DeviceBean device,
                        DeviceGeneralBean deviceGeneralBean) {
        // The base status starts offline; getStatus and setStatus use onlineStatus instead.
        super(STATUS_OFFLINE, shared);
        this.deviceID = device.getDeviceID();
        this.alias = device.getAlias();
        this.model = deviceGeneralBean == null ? "" : deviceGeneralBean.getModel();
        this.type = deviceGeneralBean == null ? 0 : deviceGeneralBean.getTypeValue();
        this.vendor = deviceGeneralBean == null ? "" : deviceGeneralBean.getVendor();
        this.onlineStatus = onlineStatus;
        this.firmwareVer = null;
        this.hardwareVer = null;

        detailScopes = new ArrayList<>();
        detailScopes.add("base");
        detailScopes.add("timeConfig");
        detailScopes.add("new-fwversion");

        this.networkConfigBean = null;
        this.timeConfig = null;
        this.newVersion = null;
    }

    /**
     * detailScopes is turned into a new array on each call, so the request holds a snapshot that
     * later list changes do not touch. The type goes out as the DeviceType from getType, not as
     * the raw int.
     */
    public DeviceDetailRequest buildDetailRequest() {
        return new DeviceDetailRequest(
                getDeviceID(),
                getType(),
                model,
                isShared(),
                detailScopes.toArray(new String[detailScopes.size()])
        );
    }

    @Override
    public int compareTo(CommonDevice<DEVICE> another) {
        // Devices with an alias come before those without; two aliases compare as strings, and
        // two empty ones tie, leaving the result to the device ID.
        int ret = Boolean.compare(TextUtils.isEmpty(getAlias()), TextUtils.isEmpty(another.getAlias()));
        if (ret == 0 && !TextUtils.isEmpty(getAlias())) {
            ret = getAlias().compareTo(another.getAlias());
        }
        // The ID tiebreak runs only when both IDs are non-empty. For example, two devices aliased
        // "Door" with IDs "a1" and "b2" give a negative result; if either ID is empty, the alias
        // result, here 0, is returned.
        if (ret == 0 && !TextUtils.isEmpty(getDeviceID()) && !TextUtils.isEmpty(another.getDeviceID())) {
            return getDeviceID().compareTo(another.getDeviceID());
        }
        return ret;
    }

    public String getAlias() {
        return alias;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public String getModel() {
        return model;
    }

    public NetworkConfigBean getNetworkConfig() {
        return networkConfigBean;
    }

    public NewVersionBean getNewVersion() {
        return newVersion;
    }

    @Override
    public int getStatus() {
        return onlineStatus;
    }

    public TimeConfigBean getTimeConfig() {
        return timeConfig;
    }

    /**
     * Maps the stored int code through DeviceType.valueFrom on every call. The constructor stores
     * 0 when no general info was given.
     */
    public DeviceType getType() {
        return DeviceType.valueFrom(type);
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * Only setDetails(device, details) sets the network config, so before that this returns 0,
     * printWifiSignal returns "N/A" and printHotspot returns null.
     */
    public int getWifiSignal() {
        return networkConfigBean == null ? 0 : networkConfigBean.getWifiSignal();
    }

    /**
     * Only STATUS_ONLINE counts as online; any other code reads as offline, and printStatus picks
     * its string resource from this.
     */
    public boolean isOnline() {
        return onlineStatus == STATUS_ONLINE;
    }

    public String printHotspot() {
        return networkConfigBean == null ? null : networkConfigBean.getSsid();
    }

    public String printStatus() {
        return ByteCodec.getString(isOnline() ? R.string.gateway_status_online :
                R.string.gateway_status_offline);
    }

    public String printWifiSignal() {
        return networkConfigBean == null ? "N/A" : networkConfigBean.printWifiSignal();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Marks the details as normal, then copies only the eight serialized fields. The network, time
     * and new-version configs and detailScopes keep their current values.
     */
    @Override
    public void setDetails(DEVICE device) {
        setDetailFlag(DETAIL_NORMAL);
        this.deviceID = device.deviceID;
        this.alias = device.alias;
        this.model = device.model;
        this.type = device.type;
        this.vendor = device.vendor;
        this.onlineStatus = device.onlineStatus;
        this.firmwareVer = device.firmwareVer;
        this.hardwareVer = device.hardwareVer;
    }

    /**
     * details must be non-null. Each of the three configs is replaced by the bean's value even
     * when that value is null, which clears anything set before.
     */
    public void setDetails(DEVICE device, DeviceDetailsBean details) {
        setDetails(device);
        this.networkConfigBean = details.getNetworkConfig();
        this.timeConfig = details.getTimeConfig();
        this.newVersion = details.getNewVersion();
    }

    @Override
    public void setStatus(int status) {
        this.onlineStatus = status;
    }
}
