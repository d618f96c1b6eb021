/*
 * Holds a door lock's cloud record as a Gson-mapped bean, with nested sub-devices and raw JSON
 * objects for extensions, abilities, network config and pending firmware. It can be built from
 * store beans, as a bare sub-device with its details already marked normal, or with only status
 * and sharing set. setDetails copies another instance's parsed fields into it. Its fetch methods
 * send nothing, and equality prefers the "_id" value over the device ID.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class KdsLockBean extends AbstractDevice<KdsLockBean> implements Serializable{
    /**
     * Serialization uses this fixed value to match stored streams to the class.
     */
    public static final long serialVersionUID = 1750271289635114138L;
    /**
     * Cloud record identifier. equals prefers it over deviceID when both beans have a non-empty
     * value.
     */
    @SerializedName("_id")
    public String did;                             //设备ID
    @SerializedName("deviceid")
    public String deviceID;                        //设备ID
    @SerializedName("xsn")
    public String xsn;                             //设备xsn
    @SerializedName("mac")
    public String mac;                             //mac
    @SerializedName("mode")
    public String model;                           //型号标识
    @SerializedName("imode")
    public String developModel;                    //开发imode
    @SerializedName("umode")
    public String updateModel;                      //umode
    @SerializedName("type")
    public int type;                               //设备类型
    @SerializedName("vendor")
    public String vendor;                          //供应商
    @SerializedName("createAt")
    public String createTime;                      //创建时间
    @SerializedName("updateAt")
    public String updateTime;                      //最近一次更新时间
    /**
     * Sub-devices are parsed as the same bean type, so each one can carry its own nested list.
     */
    @SerializedName("subs")
    public List<KdsLockBean> devices;              //子设备信息
    @SerializedName("extend")
    public JsonObject ext;                         //扩展能力项
    @SerializedName("ability")
    public JsonObject capabilities;                //能力项
    @SerializedName("networkConfig")
    public JsonObject networkConfig;               //网络配置项
    @SerializedName("newFwversion")
    public JsonObject lockNewVersion;                 //门锁新固件号
    @SerializedName("wifiNewFwversion")
    public JsonObject wlanNewVersion;                 //wifi模组新固件号
    @Expose(deserialize = false, serialize = false)
    public String alias;                           //别名(非参数解析)

    public KdsLockBean(int status, boolean shared) {
        super(status, shared);
    }

    /**
     * When general info is missing, model and vendor fall back to empty strings and the type to
     * the DOOR_LOCK code.
     */
    public KdsLockBean(int status, boolean shared, DeviceBean bean, DeviceGeneralBean general) {
        super(status, shared);
        deviceID = bean.getDeviceID();
        mac = bean.getMac();
        alias = bean.getAlias();
        model = general == null ? "" : general.getModel();
        type = general == null ? DeviceType.DOOR_LOCK.toValue() : general.getTypeValue();
        vendor = general != null ? general.getVendor() : "";
    }

    /**
     * 设置门锁子设备
     */
    public KdsLockBean(String deviceID, String mac, String model, JsonObject extValue) {
        // Built offline and unshared, with the detail flag already normal. Only the ID, MAC, model
        // and extension values are set.
        super(STATUS_OFFLINE, false);
        setDetailFlag(DETAIL_NORMAL);
        this.deviceID = deviceID;
        this.mac = mac;
        this.model = model;
        this.ext = extValue;
        this.capabilities = null;
        this.networkConfig = null;
        this.lockNewVersion = null;
        this.wlanNewVersion = null;
    }

    /**
     * Neither overload makes a request or calls the callback. Fields change only through
     * setDetails, the setters and the constructors.
     */
    @Override
    public void fetchDetails() {

    }

    @Override
    public void fetchDetails(ResultCallback<KdsLockBean, CloudError> callback) {

    }

    @Override
    public void setDetails(KdsLockBean details) {
        // Marks details normal and assigns every parsed field except alias. The JsonObjects and
        // the sub-device list are shared by reference with the source, so later edits to them show
        // in both beans.
        setDetailFlag(DETAIL_NORMAL);
        did = details.did;
        deviceID = details.deviceID;
        xsn = details.xsn;
        mac = details.mac;
        model = details.model;
        developModel = details.developModel;
        updateModel = details.updateModel;
        type = details.type;
        vendor = details.vendor;
        createTime = details.createTime;
        updateTime = details.updateTime;
        devices = details.devices;
        ext = details.ext;
        capabilities = details.capabilities;
        networkConfig = details.networkConfig;
        lockNewVersion = details.lockNewVersion;
        wlanNewVersion = details.wlanNewVersion;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getXsn() {
        return xsn;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getDevelopModel() {
        return developModel;
    }

    public String getUpdateModel() {
        return updateModel;
    }

    /**
     * Converts the stored integer code through DeviceType.valueFrom on every call.
     */
    public DeviceType getType() {
        return DeviceType.valueFrom(type);
    }

    public String getVendor() {
        return vendor;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public List<KdsLockBean> getDevices() {
        return devices;
    }

    public JsonObject getExtValue() {
        return ext;
    }

    public JsonObject getCapsValue() {
        return capabilities;
    }

    public JsonObject getNetworkValue() {
        return networkConfig;
    }

    public JsonObject getLockVersionValue() {
        return lockNewVersion;
    }

    public JsonObject getWlanVersionValue() {
        return wlanNewVersion;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String name) {
        alias = name;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by "_id" when both sides have one, otherwise by device ID; two null device IDs
        // count as equal.
        if (o instanceof KdsLockBean) {
            KdsLockBean bean = (KdsLockBean) o;
            // Example: "_id" values "a" and "b" with the same device ID give false, while "a"
            // against an empty "_id" falls back to the device IDs and can give true.
            if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(bean.getDid())) {
                return did.equals(bean.getDid());
            } else {
                return TextUtils.equals(deviceID, bean.getDeviceID());
            }
        }
        // Arguments that are not a KdsLockBean, including null, get the superclass comparison.
        return super.equals(o);
    }
}
