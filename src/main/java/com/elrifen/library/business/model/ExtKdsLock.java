/*
 * Lock model holding the lock's identity, module and WLAN versions, capacity limits, settings and
 * keys, mapped by Gson from short lowercase JSON keys. Most settings are int codes, usually 1 for
 * on and 0 for off, which the boolean getters and setters translate. insideLock is inverted, and
 * adminCodes starts at -1, a value its setter never writes. Latitude and longitude are kept as
 * strings encoded by LockFrameUtils. The static convert methods build one-entry maps with the same
 * JSON keys and encoding for sending single changes, and the key helpers add to, filter, prune and
 * sort the keys list in place.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AutoLockValue;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ExtKdsLock extends SimpleLock {
    public static final long serialVersionUID = -4076460658951624291L;
    @SerializedName("fwversion")
    public String firmwareVer;
    @SerializedName("hardversion")
    public String hardwareVer;
    @SerializedName("modelnum")
    public String modelNumber = "";
    @SerializedName("msn")
    public String moduleID;
    @SerializedName("mhardversion")
    public String moduleHardwareVer;
    @SerializedName("mfwversion")
    public String moduleFirmwareVer;
    @SerializedName("mmode")
    public String moduleModel;
    @SerializedName("wsn")
    public String wlanID;
    @SerializedName("whardversion")
    public String wlanHardwareVer;
    @SerializedName("wfwversion")
    public String wlanFirmwareVer;
    @SerializedName("wmode")
    public String wlanModel;
    @SerializedName("softversion")
    public String softwareVer;
    @SerializedName("maxpinkey")
    public int maxPinkeyNum;
    @SerializedName("maxfingerprint")
    public int maxFingerprintNum;
    @SerializedName("maxaccesscard")
    public int maxAccesscardNum;
    @SerializedName("maxfaceid")
    public int maxFaceIDNum;
    @SerializedName("maxschedule")
    public int maxScheduleNum;
    @SerializedName("voice")
    public int voice;
    @SerializedName("powersave")
    public int powerSave;
    @SerializedName("safemode")
    public int safeMode;
    @SerializedName("battery")
    public int battery;
    /**
     * Set by recordBatteryTime in lock-local seconds, or taken as given from JSON or a caller.
     */
    @SerializedName("batterytime")
    public long batteryTime;
    @SerializedName("autolock")
    public int autoLock;
    @SerializedName("hijack")
    public int duressEnable;

    @SerializedName("latitude")
    public String latitude;
    @SerializedName("longitude")
    public String longitude;
    @SerializedName("autounlockenable")
    public int autoUnlockEnable;
    @SerializedName("autounlockradius")
    public int autoUnlockRadius;
    @SerializedName("autounlocktimeout")
    public int autoUnlockTimeout;
    @SerializedName("leavemode")
    public int awayMode;
    @SerializedName("philipscompatible")
    public int compatible;
    /**
     * Starts at 1, so under the inverted encoding isInsideLock is false until something sets it
     * otherwise.
     */
    @SerializedName("insidelock")
    public int insideLock = 1;
    @SerializedName("keys")
    public List<KdsLockKey> keys = new ArrayList<>();
    @SerializedName("name")
    public String name;
    /**
     * Defaults to the TI platform code. getPlatform maps it back with DevicePlatform.fromCode, and
     * setPlatform stores toCode.
     */
    @SerializedName("platform")
    public int platform = DevicePlatform.TI.toCode();
    @SerializedName("bluetoothname")
    public String bluetoothName;
    @SerializedName("bindtime")
    public long bindingTime;
    /**
     * isInitialAdminCodes is true only for 0, so the default -1 reads as not initial.
     * setInitialAdminCodes writes only 0 or 1, which means -1 can come only from this default or
     * from JSON.
     */
    @SerializedName("admincodes")
    public int adminCodes = -1;
    @SerializedName("reportapi")
    public int reportAPI;
    @SerializedName("language")
    public String language;
    /**
     * Starts at 1, so isPushEnable is true until it is turned off.
     */
    @SerializedName("pushenable")
    public int pushEnable = 1;

    /**
     * Each convert helper returns a new one-entry map keyed by the field's JSON name, holding the
     * value in the form the field stores. Booleans become 1 or 0, and coordinates are encoded
     * exactly as setLatitude and setLongitude encode them.
     */
    public static Map<String, Object> convertAutoUnlockEnable(boolean enable) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("autounlockenable", enable ? 1 : 0);
        return ret;
    }

    public static Map<String, Object> convertAutoUnlockRadius(int autoUnlockRadius) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("autounlockradius", autoUnlockRadius);
        return ret;
    }

    public static Map<String, Object> convertAutoUnlockTimeout(int autoUnlockTimeout) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("autounlocktimeout", autoUnlockTimeout);
        return ret;
    }

    public static Map<String, Object> convertLatitude(double latitude) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("latitude", LockFrameUtils.encryptDouble(latitude));
        return ret;
    }

    public static Map<String, Object> convertLongitude(double longitude) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("longitude", LockFrameUtils.encryptDouble(longitude));
        return ret;
    }

    /**
     * Appends after any existing keys without checking for duplicates. It first creates the list
     * if it is null, for example after setKeys(null). The argument must be non-null.
     */
    public void addKeys(List<KdsLockKey> keys) {
        if (this.keys == null) {
            this.keys = new ArrayList<>();
        }
        this.keys.addAll(keys);
    }

    /**
     * Builds one AlfredLockCode per key, in list order, each with the lock's time zone from
     * getTimeZone. keys must be non-null here.
     */
    public List<AlfredLockCode> getAlfredLockCodes() {
        List<AlfredLockCode> ret = new ArrayList<>();
        for (KdsLockKey key : keys) {
            AlfredLockCode code = new AlfredLockCode(key, getTimeZone());
            ret.add(code);
        }
        return ret;
    }

    public AutoLockValue getAutoLock() {
        return AutoLockValue.valueFrom(autoLock);
    }

    public int getAutoUnlockRadius() {
        return autoUnlockRadius;
    }

    /**
     * -1 passes through unchanged; any other value outside 5 to 120 falls back to 5. So 30 gives
     * 30, while 0, 4 or 121 give 5. setAutoUnlockTimeout stores its input unchecked, so this clamp
     * applies on every read.
     */
    public int getAutoUnlockTimeout() {
        if (autoUnlockTimeout == -1) {
            return autoUnlockTimeout;
        }
        return autoUnlockTimeout >= 5 && autoUnlockTimeout <= 120 ? autoUnlockTimeout : 5;
    }

    public int getBattery() {
        return battery;
    }

    public long getBatteryTime() {
        return batteryTime;
    }

    public long getBindingTime() {
        return bindingTime;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public List<KdsLockKey> getKeys() {
        return keys;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Decodes the stored string through LockFrameUtils on each read. setLatitude and
     * convertLatitude produce that encoded form, and getLongitude works the same way.
     */
    public double getLatitude() {
        return LockFrameUtils.decryptDouble(latitude);
    }

    public double getLongitude() {
        return LockFrameUtils.decryptDouble(longitude);
    }

    public int getMaxAccesscardNum() {
        return maxAccesscardNum;
    }

    public int getMaxFaceIDNum() {
        return maxFaceIDNum;
    }

    public int getMaxFingerprintNum() {
        return maxFingerprintNum;
    }

    public int getMaxPinkeyNum() {
        return maxPinkeyNum;
    }

    public int getMaxScheduleNum() {
        return maxScheduleNum;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getModuleFirmwareVer() {
        return moduleFirmwareVer;
    }

    public String getModuleHardwareVer() {
        return moduleHardwareVer;
    }

    public String getModuleID() {
        return moduleID;
    }

    public String getModuleModel() {
        return moduleModel;
    }

    public String getName() {
        return name;
    }

    public DevicePlatform getPlatform() {
        return DevicePlatform.fromCode(platform);
    }

    public int getReportAPI() {
        return reportAPI;
    }

    /**
     * A null or empty stored version reads as "V1.00.000", while the field itself keeps the raw
     * value.
     */
    public String getSoftwareVer() {
        return TextUtils.isEmpty(softwareVer) ? "V1.00.000" : softwareVer;
    }

    public int getVoice() {
        return voice;
    }

    public String getWlanFirmwareVer() {
        return wlanFirmwareVer;
    }

    public String getWlanHardwareVer() {
        return wlanHardwareVer;
    }

    public String getWlanID() {
        return wlanID;
    }

    public String getWlanModel() {
        return wlanModel;
    }

    /**
     * True for every AutoLockValue except off.
     */
    public boolean isAutoLock() {
        return getAutoLock() != AutoLockValue.off;
    }

    public boolean isAutoUnlockEnable() {
        return autoUnlockEnable == 1;
    }

    public boolean isAwayMode() {
        return awayMode == 1;
    }

    public boolean isDuressEnable() {
        return duressEnable == 1;
    }

    public boolean isInitialAdminCodes() {
        return adminCodes == 0;
    }

    public boolean isInsideLock() {
        // stored inverted: 0 means inside lock is on
        return insideLock == 0;
    }

    public boolean isPowerSave() {
        return powerSave == 1;
    }

    public boolean isPushEnable() {
        return pushEnable == 1;
    }

    /**
     * Any positive code counts as on, although setSafeMode writes only 1 or 0.
     */
    public boolean isSafeMode() {
        return safeMode > 0;
    }

    public boolean isSharedMaster() {
        return false;
    }

    public boolean needCompatible() {
        return compatible == 1;
    }

    /**
     * Returns a new list of the matching key objects themselves, in list order. The stored list is
     * left unchanged, but edits to a returned key show in it.
     */
    public List<KdsLockKey> pickKeys(int type) {
        List<KdsLockKey> keys = new ArrayList<>();
        for (KdsLockKey key : this.keys) {
            if (key.getType() == type) {
                keys.add(key);
            }
        }
        return keys;
    }

    public void recordBatteryTime() {
        TimeZone timeZone = getTimeZone();
        // The result is seconds in lock-local time, not UTC: the zone's offset at this moment,
        // daylight time included only while it is in force; for example, Europe/Berlin in July
        // gives now plus 7200 s, in January now plus 3600 s.
        long now = System.currentTimeMillis();
        batteryTime = (now + timeZone.getOffset(now)) / 1000;
    }

    /**
     * Removes through the iterator, so deleting while looping does not raise
     * ConcurrentModificationException. Every key of the given type is dropped, and keys must be
     * non-null.
     */
    public void removeKeys(int type) {
        for (Iterator<KdsLockKey> it = keys.iterator(); it.hasNext(); ) {
            if (it.next().getType() == type) {
                it.remove();
            }
        }
    }

    /**
     * Stores the enum's ordinal, so the declaration order of the AutoLockValue constants is part
     * of the stored value. Reading goes back through AutoLockValue.valueFrom.
     */
    public void setAutoLock(AutoLockValue autoLock) {
        this.autoLock = autoLock.ordinal();
    }

    public void setAutoUnlockEnable(boolean autoUnlockEnable) {
        this.autoUnlockEnable = autoUnlockEnable ? 1 : 0;
    }

    public void setAutoUnlockRadius(int autoUnlockRadius) {
        this.autoUnlockRadius = autoUnlockRadius;
    }

    public void setAutoUnlockTimeout(int autoUnlockTimeout) {
        this.autoUnlockTimeout = autoUnlockTimeout;
    }

    public void setAwayMode(boolean awayMode) {
        this.awayMode = awayMode ? 1 : 0;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBindingTime(long bindingTime) {
        this.bindingTime = bindingTime;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public void setCompatible(boolean compatible) {
        this.compatible = compatible ? 1 : 0;
    }

    public void setDuressEnable(boolean duressEnable) {
        this.duressEnable = duressEnable ? 1 : 0;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setHardwareVer(String hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    public void setInitialAdminCodes(boolean initialAdminCodes) {
        this.adminCodes = initialAdminCodes ? 0 : 1;
    }

    public void setInsideLock(boolean insideLock) {
        this.insideLock = insideLock ? 0 : 1;
    }

    /**
     * Keeps the caller's list itself, so later calls to addKeys, removeKeys and sortKeys change
     * that same list.
     */
    public void setKeys(List<KdsLockKey> keys) {
        this.keys = keys;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLatitude(double latitude) {
        this.latitude = LockFrameUtils.encryptDouble(latitude);
    }

    public void setLongitude(double longitude) {
        this.longitude = LockFrameUtils.encryptDouble(longitude);
    }

    public void setMaxAccesscardNum(int maxAccesscardNum) {
        this.maxAccesscardNum = maxAccesscardNum;
    }

    public void setMaxFaceIDNum(int maxFaceIDNum) {
        this.maxFaceIDNum = maxFaceIDNum;
    }

    public void setMaxFingerprintNum(int maxFingerprintNum) {
        this.maxFingerprintNum = maxFingerprintNum;
    }

    public void setMaxPinkeyNum(int maxPinkeyNum) {
        this.maxPinkeyNum = maxPinkeyNum;
    }

    public void setMaxScheduleNum(int maxScheduleNum) {
        this.maxScheduleNum = maxScheduleNum;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlatform(DevicePlatform platform) {
        this.platform = platform.toCode();
    }

    public void setPowerSave(boolean powerSave) {
        this.powerSave = powerSave ? 1 : 0;
    }

    public void setPushEnable(boolean pushEnable) {
        this.pushEnable = pushEnable ? 1 : 0;
    }

    public void setReportAPI(int reportAPI) {
        this.reportAPI = reportAPI;
    }

    public void setSafeMode(boolean safeMode) {
        this.safeMode = safeMode ? 1 : 0;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    /**
     * Sorts in place by type, then by index, both ascending. For example, keys (type 2, index 1),
     * (1, 5) and (1, 3) end up as (1, 3), (1, 5), (2, 1). Equal pairs keep their order because
     * Collections.sort is stable, and a null or empty list returns at once.
     */
    public void sortKeys() {
        if (keys == null || keys.size() == 0) {
            return;
        }
        Collections.sort(keys, new Comparator<KdsLockKey>() {
            @Override
            public int compare(KdsLockKey lhs, KdsLockKey rhs) {
                int ret = Integer.compare(lhs.getType(), rhs.getType());
                if (ret == 0) {
                    ret = Integer.compare(lhs.getIndex(), rhs.getIndex());
                }
                return ret;
            }
        });
    }
}
