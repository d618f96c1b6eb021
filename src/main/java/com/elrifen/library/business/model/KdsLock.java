/*
 * Models one door lock by merging cloud detail data with values read over Bluetooth, and decides
 * which features, limits and firmware update requests apply to it. Cloud details arrive through
 * fetchDetails, which posts to the device detail endpoint and passes the matching entry to
 * setDetails. setDetails parses the ext, capabilities, network and version JSON and registers the
 * lock with the device store. Bluetooth frames go through setBaseInfo and setParameterInfo, which
 * decode fixed byte offsets into lockFunctions, lockStates and ext and return a map holding only
 * the values that changed. Feature checks look at ext's compatibility mode first, then
 * capabilities, and for some features lockFunctions, before falling back to false or a fixed
 * limit.
 */
package com.elrifen.library.business.model;

import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.DeviceApi;
import com.elrifen.library.device2.DeviceArrayCallback;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.core.model.NewVersionBean;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.core.net.model.UpdateCheckResultBean;
import com.elrifen.library.core.net.model.UpdateRequestBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.lock.BleManager;
import com.elrifen.library.lock.DeviceInfo;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AutoLockValue;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KdsLock extends KdsLockBean implements Comparable<KdsLock> {

    public static final String TAG = KdsLock.class.getSimpleName();

    /**
     * channel holds one of these. Every constructor starts it at CHANNEL_NONE, and
     * isWifiAccessable requires CHANNEL_WIFI.
     */
    public static final int CHANNEL_NONE = 0;
    public static final int CHANNEL_BLUETOOTH = 1;
    public static final int CHANNEL_WIFI = 2;

    /**
     * These operation selectors are separate constants from the channel codes, even though the
     * numbers line up.
     */
    public static final int OPERATION_AUTO_SELECT = 0;
    public static final int OPERATION_BLUETOOTH = 1;
    public static final int OPERATION_WIFI = 2;

    /**
     * Lock-specific status codes. isWorking treats CONNECTING, OPENING and CLOSING as busy, and
     * setBaseInfo picks LOCKED or UNLOCKED from the main-lock state bit.
     */
    public static final int STATUS_UNLOCKED = 6;
    public static final int STATUS_LOCKED = 7;
    public static final int STATUS_CONNECTING = 8;
    public static final int STATUS_OPENING = 9;
    public static final int STATUS_CLOSING = 10;

    public static final int OPERATION_COOLDOWN = 6000; // 锁操作间隔

    public static final long serialVersionUID = 9107333485909328178L;

    public boolean fetchedNewVersion; // 拉取版本信息
    public boolean newVersion;

    public boolean fetchedNewModuleVersion; // 拉取版本信息
    public boolean newModuleVersion;

    /**
     * ext can be null, for example after the DeviceBean constructor, and many methods below return
     * a fixed default or false when it is.
     */
    public ExtKdsLock ext;                                                  // 私有属性
    public KdsLockCapabilities capabilities;                                // 设备能力(硬件)
    public NetworkConfigBean networkConfig;                                 // 网络配置
    public NewVersionBean lockVersion;                                      // 门锁版本
    public NewVersionBean wlanVersion;                                      // WLAN版本
    public NewVersionBean moduleVersion;                                    // 模块版本

    /**
     * Both are filled only by setBaseInfo and are reset to null by setDetails, so they are
     * non-null only after a base-info frame has arrived since the last detail load.
     */
    public AlfredLockFunctions lockFunctions;                               // 门锁功能
    public AlfredLockStates lockStates;                                     // 门锁状态

    public int channel;                                                     // 设备通道

    /**
     * A negative value is read as dBm; printBleSignal treats zero or positive as no reading.
     */
    public int bleSignal;                                                   // 蓝牙信号
    public long bleSignalTime;                                              // 信号记录的时间

    /**
     * Either null or exactly five slots indexed by schedule ID, as enforced by
     * setLocalKeySchedules.
     */
    public KdsLockKey[] localKeySchedules;                                  // 本地暂存的密码计划

    /**
     * Milliseconds on the SystemClock.elapsedRealtime clock, written by recLastOperation and 0
     * until the first call.
     */
    public long lastOperation;                                              // 上一次操作

    public BleDevice bleDevice;                                             // 所属的蓝牙设备

    /**
     * Starts offline and not shared, with an empty ext, so the null-ext defaults in the getters
     * below are not taken.
     */
    public KdsLock() {

        super(STATUS_OFFLINE, false);

        ext = new ExtKdsLock();
        capabilities = null;
        networkConfig = null;
        lockVersion = null;
        wlanVersion = null;
        moduleVersion = null;
        lockFunctions = null;
        lockStates = null;
        channel = CHANNEL_NONE;
    }

    /**
     * ext and capabilities stay null here, so limit getters return their fixed defaults and
     * feature checks mostly return false until setDetails parses the JSON.
     */
    public KdsLock(int status, boolean shared, DeviceBean bean, DeviceGeneralBean general) {

        super(status, shared, bean, general);

        ext = null;
        capabilities = null;
        networkConfig = null;
        lockVersion = null;
        wlanVersion = null;
        moduleVersion = null;
        lockFunctions = null;
        lockStates = null;
        channel = CHANNEL_NONE;
    }

    public KdsLock(BleDevice bleDevice) {

        super(STATUS_OFFLINE, false);   // 后续会解析设置新的值

        this.bleDevice = bleDevice;

        if (bleDevice.getDevice() != null)
            setDetails(bleDevice.getDevice()); // 设置详情（检查扩展字段是否存在）

        // This is assigned after setDetails, so the random UUID is the DID this object keeps, and
        // isBleConnected matches the BleManager connection against it.
        setDid(UUID.randomUUID().toString());                                           // 设置DID

        // ext may already have been parsed by setDetails and is only created when still missing,
        // but the Bluetooth name, the phone's default time zone and the platform always overwrite
        // what was parsed.
        if (ext == null) ext = new ExtKdsLock();
        ext.setBluetoothName(bleDevice.getName());                                      // 设置蓝牙名称
        ext.setTimeZone(TimeZone.getDefault().getID());                                 // 默认的时区
        ext.setPlatform(bleDevice.getPlatform());                                       // 设置平台

        channel = CHANNEL_NONE;
    }

    /**
     * Calls disconnect on the BleManager singleton without a device ID, so it ends whatever
     * connection the manager currently holds.
     */
    public void bleDisconnected() {

        BleManager.getInstance().disconnect();
    }

    public DeviceDetailRequest buildDetailRequest() {

        return new DeviceDetailRequest(getDeviceID(), getType(), getModel(), isShared());
    }

    /**
     * The check request carries the firmware version now installed, while the confirm request
     * below carries the fetched target version. Returns null when ext is missing.
     */
    public UpdateRequestBean buildLockCheckUpdateRequest() {

        if (ext == null) {

            return null;
        }

        return new UpdateRequestBean(getDeviceID(), getType(), getRequestUpdateModel(), ext.getFirmwareVer());
    }

    /**
     * This is just the model; the lock check request and the lock confirm request both take their
     * model from here.
     */
    public String getRequestUpdateModel() {

        return getModel();
    }

    /**
     * Returns null unless the installed and the fetched versions are both non-empty and differ.
     * For example, installed 1.0 with fetched 1.1 gives a request for 1.1, while 1.1 with 1.1
     * gives null.
     */
    public UpdateRequestBean buildLockConfirmUpdateRequest() {

        if (ext == null ||
                TextUtils.isEmpty(ext.getFirmwareVer()) ||
                lockVersion == null ||
                TextUtils.isEmpty(lockVersion.getVersion()) ||
                TextUtils.equals(ext.getFirmwareVer(), lockVersion.getVersion())) {

            return null;
        }

        return new UpdateRequestBean(getDeviceID(), getType(), getRequestUpdateModel(), lockVersion.getVersion());
    }

    /**
     * Module and WLAN requests use the module or WLAN ID and model from ext instead of the lock's
     * device ID and model, and follow the same null rules as the lock requests.
     */
    public UpdateRequestBean buildModuleCheckUpdateRequest() {

        if (ext == null) {

            return null;
        }

        return new UpdateRequestBean(ext.getModuleID(), getType(), ext.getModuleModel(), ext.getModuleFirmwareVer());
    }

    public UpdateRequestBean buildModuleConfirmUpdateRequest() {

        if (ext == null ||
                TextUtils.isEmpty(ext.getModuleFirmwareVer()) ||
                moduleVersion == null ||
                TextUtils.isEmpty(moduleVersion.getVersion()) ||
                TextUtils.equals(ext.getModuleFirmwareVer(), moduleVersion.getVersion())) {

            return null;
        }

        return new UpdateRequestBean(ext.getModuleID(), getType(), ext.getModuleModel(), moduleVersion.getVersion());
    }

    public UpdateRequestBean buildWlanCheckUpdateRequest() {

        if (ext == null) {

            return null;
        }

        return new UpdateRequestBean(ext.getWlanID(), getType(), ext.getWlanModel(), ext.getWlanFirmwareVer());
    }

    public UpdateRequestBean buildWlanConfirmUpdateRequest() {

        if (ext == null ||
                TextUtils.isEmpty(ext.getWlanFirmwareVer()) ||
                wlanVersion == null ||
                TextUtils.isEmpty(wlanVersion.getVersion()) ||
                TextUtils.equals(ext.getWlanFirmwareVer(), wlanVersion.getVersion())) {

            return null;
        }

        return new UpdateRequestBean(ext.getWlanID(), getType(), ext.getWlanModel(), wlanVersion.getVersion());
    }

    /**
     * Both sides are five-slot arrays indexed by schedule ID. Arrays.equals compares them slot by
     * slot, so a null slot matches only a null slot. Both pickers read ext, and the local picker
     * expects localKeySchedules to be set.
     */
    public boolean compareKeySchedules() {

        Schedule[] fetched = pickLockKeySchedules();
        trace("# Lock keys schedules   : " + LockFrameUtils.formatSchedules(fetched));
        Schedule[] local = pickLocalKeySchedules();
        trace("# Local keys schedules  : " + LockFrameUtils.formatSchedules(local));
        return Arrays.equals(fetched, local);
    }

    /**
     * Orders locks with an alias before those without, then by alias, then by device ID when the
     * aliases tie or both are empty. Two locks with empty aliases and empty IDs compare equal.
     */
    @Override
    public int compareTo(KdsLock o) {

        int ret = Boolean.compare(TextUtils.isEmpty(getAlias()), TextUtils.isEmpty(o.getAlias()));

        if (ret == 0 && !TextUtils.isEmpty(getAlias())) {

            ret = getAlias().compareTo(o.getAlias());
        }

        // If only one of the two locks has a device ID, ret stays 0 and the two compare equal.
        if (ret == 0 && !TextUtils.isEmpty(getDeviceID()) && !TextUtils.isEmpty(o.getDeviceID())) {

            ret = getDeviceID().compareTo(o.getDeviceID());
        }

        return ret;
    }

    @Override
    public void fetchDetails() {

        // Without a callback, the outcome shows only in the detail flag and the log.
        fetchDetails(null);
    }

    @Override
    public void fetchDetails(final ResultCallback<KdsLockBean, CloudError> callback) {

        // Refuses to start a second request while one is pending. The flag is set to FETCHING
        // before sending, and every failure path below moves it to ABNORMAL.
        if (getDetailFlag() == DETAIL_FETCHING) {

            warn("\"%s\" is fetching now!", getDeviceID());
            if (callback != null) callback.onFail(new CloudError(-1, AlfredError.REQUEST_BUSYING.toDescription()));
            return;
        }

        setDetailFlag(DETAIL_FETCHING);

        List<DeviceDetailRequest> requests = Collections.singletonList(buildDetailRequest());

        CloudCallback<JsonArray> cloudCallback = new CloudCallback<JsonArray>() {

            @Override
            public void onSucc(JsonArray response) {

                List<KdsLockBean> locks; // 解析JSON

                try {

                    // Parsed as a list because the request body sends a devs array, even though
                    // only this lock is asked for.
                    locks = new Gson().fromJson(response, new TypeToken<List<KdsLockBean>>() { }.getType());
                } catch (JsonSyntaxException e) {

                    error("%s door lock \"%s\" fetch details failed!(json prased failed)", showShared(), getDeviceID());
                    setDetailFlag(DETAIL_ABNORMAL);
                    if (callback != null) callback.onFail(new CloudError(-1, AlfredError.REQUEST_FAILED.toDescription()));
                    return;
                }

                if (locks == null) { // 解析出来的JSON值为空

                    error("%s door lock \"%s\" fetch details failed!(json data is null)", showShared(), getDeviceID());
                    setDetailFlag(DETAIL_ABNORMAL);
                    if (callback != null) callback.onFail(new CloudError(-1, AlfredError.REQUEST_FAILED.toDescription()));
                    return;
                }

                // Only the first entry whose device ID matches is used. Success requires both ext
                // and capabilities to parse (setDetails leaves the flag at 2); otherwise it falls
                // through to the "details data missing" failure.
                for (KdsLockBean bean : locks) {

                    if (!bean.getDeviceID().equals(getDeviceID())) continue; // 非同ID设备

                    setDetails(bean);

                    // sortKeys runs before the success callback, so callers already see the keys
                    // in the order ext puts them.
                    if (getDetailFlag() == DETAIL_NORMAL && ext != null && capabilities != null) {

                        ext.sortKeys();
                        trace("%s door lock %s \"%s\" got details!",
                                showShared(),
                                getModel(), getDeviceID());
                        if (callback != null) callback.onSucc(KdsLock.this);
                        return;
                    } else warn("%s door lock \"%s\" without legal ext data!", showShared(), getDeviceID());

                    break; // 只取第一项
                }

                // Reached when no entry matches this device ID, or when the first match lacked ext
                // or capabilities.
                error("%s door lock \"%s\" fetch details failed!(details data missing)", showShared(), getDeviceID());
                setDetailFlag(DETAIL_ABNORMAL);
                if (callback != null)
                    callback.onFail(new CloudError(-1, AlfredError.REQUEST_FAILED.toDescription()));
            }

            @Override
            public void onFail(CloudError error) {

                error("%s door lock \"%s\" fetch details failed!(%d, \"%s\")", showShared(), getDeviceID(), error.getCode(), error.getMsg());
                setDetailFlag(DETAIL_ABNORMAL);
                if (callback != null) callback.onFail(error);
            }
        };

        // The shared DeviceApi held by ByteCodec supplies the base URL, the parameter wrapping and
        // the response handling for this request.
        DeviceApi api = ByteCodec.deviceApi;

        JSONObject body = new JSONObject();

        try {

            JSONArray devices = new JSONArray();

            // requests holds exactly one entry, so devs becomes a one-element array with this
            // lock's ID and shared flag.
            for (DeviceDetailRequest request : requests) {

                JSONObject device = new JSONObject();
                device.put("deviceid", request.getDeviceID());
                device.put("isshare", request.getShare());
                devices.put(device);
            }

            body.put("devs", devices);
        } catch (JSONException e) {
            // 构建失败时按已有内容发送
        }

        String url = api.getBaseUrl() + "/v3/dev/detail";
        // DeviceArrayCallback is given api and cloudCallback, and results arrive in the onSucc or
        // onFail methods above.
        new PostRequest<>(url).tag(api).upJson(api.buildParams(body)).execute(new DeviceArrayCallback(api, cloudCallback));
    }

    public AlfredLock getAlfredLock() { return new AlfredLock(this); }

    public BleDevice getBleDevice() { return bleDevice; }

    public DeviceInfo getBleLock() {

        return new DeviceInfo(this);
    }

    public int getBleSignal() {
        return bleSignal;
    }

    public long getBleSignalTime() {
        return bleSignalTime;
    }

    public KdsLockCapabilities getCapabilities() {
        return capabilities;
    }

    public int getChannel() {
        return channel;
    }

    public ExtKdsLock getExt() { return ext; }

    public KdsLockKey[] getLocalKeySchedules() {
        return localKeySchedules;
    }

    /**
     * Drops empty slots and expects localKeySchedules to have been set by setLocalKeySchedules.
     */
    public List<KdsLockKey> getLocalKeySchedulesList() {

        List<KdsLockKey> keys = new ArrayList<>();

        for (KdsLockKey key : getLocalKeySchedules()) {

            if (key != null) keys.add(key);
        }

        return keys;
    }

    public AlfredLockFunctions getLockFunctions() {
        return lockFunctions;
    }

    public AlfredLockStates getLockStates() {
        return lockStates;
    }

    public NewVersionBean getLockVersion() {
        return lockVersion;
    }

    /**
     * Looks up this lock's gateway ID in the device store and casts the stored device to Gateway.
     */
    public Gateway getMaster() { return (Gateway) DeviceStoreProxy.getInstance().delegate.getDevice(DeviceType.GATEWAY, getMasterID()); }

    public String getMasterID() { return DeviceStoreProxy.getInstance().delegate.getMaster(getDeviceID()); }

    /**
     * Depends on platform. TI reads the capability value and falls back to 100 when it is missing
     * or zero. Other platforms take the ext count but never less than 100, so 60 gives 100 and 200
     * gives 200. Without ext the result is 100.
     */
    public int getMaxAccessCardSupportNumber() {

        if (ext == null) return 100;

        int max;

        if (ext.getPlatform() == DevicePlatform.TI) {

            if (capabilities == null || capabilities.getMaxAccessCard() == null || capabilities.getMaxAccessCard().getValue().doubleValue() == 0) {

                max = 100;
            } else {

                max = capabilities.getMaxAccessCard().getValue().intValue();
            }
        } else {

            max = Math.max(ext.getMaxAccesscardNum(), 100); // TI以外平台，强制最小为100
        }

        return max;
    }

    /**
     * TI locks and locks without ext always get 25. Otherwise the ext count is used if it is at
     * least 25, so 10 gives 25 and 40 gives 40.
     */
    public int getMaxFaceIDSupportNumber() {

        if (ext == null || ext.getPlatform() == DevicePlatform.TI || ext.getMaxFaceIDNum() < 25) {

            return 25;
        } else {

            return ext.getMaxFaceIDNum();
        }
    }

    /**
     * Same rules as for access cards: TI reads capabilities with 100 as the fallback for missing
     * or zero, and other platforms get at least 100.
     */
    public int getMaxFingerprintSupportNumber() {

        if (ext == null) return 100;

        int max;

        if (ext.getPlatform() == DevicePlatform.TI) {

            if (capabilities == null || capabilities.getMaxFingerprint() == null || capabilities.getMaxFingerprint().getValue().doubleValue() == 0) {

                max = 100;
            } else {

                max = capabilities.getMaxFingerprint().getValue().intValue();
            }
        } else {

            max = Math.max(ext.getMaxFingerprintNum(), 100); // TI以外平台，强制最小为100
        }

        return max;
    }

    /**
     * Dispatches on the CodeType ordinal: 0 is access card, 2 fingerprint, 3 PIN key. Any other
     * ordinal, including 1, gives 0.
     */
    public int getMaxKeySupportNumber(AlfredLock.CodeType type) {

        switch (type.ordinal()) {

            case 0:

                return getMaxAccessCardSupportNumber();

            case 2:

                return getMaxFingerprintSupportNumber();

            case 3:

                return getMaxPinKeySupportNumber();

            default:

                return 0;
        }
    }

    /**
     * Same pattern as the other limits, with 20 as both floor and fallback. A non-TI ext count of
     * 8 gives 20, and a TI capability value of 0 also gives 20.
     */
    public int getMaxPinKeySupportNumber() {

        if (ext == null) return 20;

        int max;

        if (ext.getPlatform() == DevicePlatform.TI) {

            if (capabilities == null || capabilities.getMaxPinKey() == null || capabilities.getMaxPinKey().getValue().doubleValue() == 0) {

                max = 20;
            } else {

                max = capabilities.getMaxPinKey().getValue().intValue();
            }
        } else {

            max = Math.max(ext.getMaxPinkeyNum(), 20); // TI以外平台，强制最小为20
        }

        return max;
    }

    /**
     * Matches the five slots used by the schedule pickers and by setLocalKeySchedules.
     */
    public int getMaxScheduleSupportNumber() { return 5; }

    public NewVersionBean getModuleVersion() {
        return moduleVersion;
    }

    public NetworkConfigBean getNetworkConfig() {
        return networkConfig;
    }

    public NewVersionBean getWlanVersion() {
        return wlanVersion;
    }

    public boolean hasFetchedNewModuleVersion() {

        return fetchedNewModuleVersion;
    }

    public boolean hasFetchedNewVersion() {

        return fetchedNewVersion;
    }

    public boolean hasNewModuleVersion() {

        return newModuleVersion;
    }

    public boolean hasNewVersion() {

        return newVersion;
    }

    /**
     * Matched by DID, which for a lock built from a BleDevice is the random UUID set in that
     * constructor.
     */
    public boolean isBleConnected() { return BleManager.getInstance().isConnectedTo(getDid()); }

    public boolean isBound() { return bleDevice != null && bleDevice.isBound(); }

    public boolean isDeviceML2() { return AlfredLockModel.isDeviceML2(getModel()); }

    /**
     * ML2 locks number slots from 1 up to and including the maximum, other locks from 0 to one
     * below it. With a maximum of 100, ML2 accepts 1 to 100 and the others accept 0 to 99.
     */
    public boolean isLegalAccessCardIndex(int index) {

        return isDeviceML2() ? (index > 0 && index <= getMaxAccessCardSupportNumber()) : (index >= 0 && index < getMaxAccessCardSupportNumber());
    }

    public boolean isLegalFingerprintIndex(int index) {

        return isDeviceML2() ? (index > 0 && index <= getMaxFingerprintSupportNumber()) : (index >= 0 && index < getMaxFingerprintSupportNumber());
    }

    /**
     * Uses the same ordinal mapping as getMaxKeySupportNumber, and ordinals outside it are never
     * legal.
     */
    public boolean isLegalKeyIndex(AlfredLock.CodeType type, int index) {

        switch (type.ordinal()) {

            case 2:

                return isLegalFingerprintIndex(index);

            case 0:

                return isLegalAccessCardIndex(index);

            case 3:

                return isLegalPinKeyIndex(index);

            default:

                return false;
        }
    }

    public boolean isLegalPinKeyIndex(int index) {

        return isDeviceML2() ? (index > 0 && index <= getMaxPinKeySupportNumber()) : (index >= 0 && index < getMaxPinKeySupportNumber());
    }

    /**
     * Compatibility mode turns the feature off first. Cloud capabilities then decide when present,
     * and only without them does the Bluetooth function word in lockFunctions answer. Face ID and
     * fingerprint follow the same order.
     */
    public boolean isSupportAccessCard() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities != null) {

            Capability<Object> accessCard = capabilities.getAccessCard();
            return accessCard != null && accessCard.isSupport();
        }

        if (lockFunctions != null) {

            return lockFunctions.isSupportAccessCard();
        }

        return false;
    }

    public boolean isSupportAssignGateway() { return !isShared() && getType() != DeviceType.WIFI_LOCK; }

    /**
     * Unlike access cards, auto-lock has no lockFunctions fallback, so it is reported unsupported
     * without cloud capabilities.
     */
    public boolean isSupportAutolock() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities == null) {

            return false;
        }

        Capability<Double> autoLock = capabilities.getAutoLock();
        return autoLock != null && autoLock.isSupport();
    }

    /**
     * Also refused for shared locks, before capabilities are consulted.
     */
    public boolean isSupportAwayMode() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (isShared()) {

            return false;
        }

        if (capabilities == null) {

            return false;
        }

        Capability<Double> awayMode = capabilities.getAwayMode();
        return awayMode != null && awayMode.isSupport();
    }

    public boolean isSupportBluetoothKey() { return getType() != DeviceType.WIFI_LOCK; }

    /**
     * Corridor mode and duress key skip the compatibility check and depend on capabilities alone.
     */
    public boolean isSupportCorridorMode() {

        if (capabilities == null) {

            return false;
        }

        Capability<Double> corridorMode = capabilities.getCorridorMode();
        return corridorMode != null && corridorMode.isSupport();
    }

    public boolean isSupportDuressKey() {

        if (capabilities == null) {

            return false;
        }

        Capability<Double> duressKey = capabilities.getDuressKey();
        return duressKey != null && duressKey.isSupport();
    }

    public boolean isSupportFaceID() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities != null) {

            Capability<Object> faceID = capabilities.getFaceID();
            return faceID != null && faceID.isSupport();
        }

        if (lockFunctions != null) {

            return lockFunctions.isSupportFaceID();
        }

        return false;
    }

    public boolean isSupportFingerprint() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities != null) {

            Capability<Object> fingerprint = capabilities.getFingerprint();
            return fingerprint != null && fingerprint.isSupport();
        }

        if (lockFunctions != null) {

            return lockFunctions.isSupportFingerprint();
        }

        return false;
    }

    public boolean isSupportInsidelock() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities == null) {

            return false;
        }

        Capability<Double> insideLock = capabilities.getInsideLock();
        return insideLock != null && insideLock.isSupport();
    }

    public boolean isSupportLanguage() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities == null) {

            return false;
        }

        Capability<String> language = capabilities.getLanguage();
        return language != null && language.isSupport();
    }

    /**
     * Besides the feature flag, code must appear in the capability's ranges list.
     */
    public boolean isSupportLanguage(String code) {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities == null) {

            return false;
        }

        Capability<String> language = capabilities.getLanguage();
        return language != null && language.isSupport() && language.getRanges().contains(code);
    }

    /**
     * PIN keys count as available unless ext reports compatibility mode, including when ext is
     * null.
     */
    public boolean isSupportPinKey() {

        return ext == null || !ext.needCompatible();
    }

    public boolean isSupportSafeMode() {

        if (ext != null && ext.needCompatible()) {

            return false;
        }

        if (capabilities == null) {

            return false;
        }

        Capability<Double> safeMode = capabilities.getSafeMode();
        return safeMode != null && safeMode.isSupport();
    }

    /**
     * For an owned lock this returns true for every type, because the Wi-Fi branch calls
     * isSupportTemporaryKey, which is true exactly for WIFI_LOCK.
     */
    public boolean isSupportShareDevice() {

        if (isShared()) {

            return false; // 共享设备不能再权限下放
        }

        if (getType() == DeviceType.WIFI_LOCK) {

            return isSupportTemporaryKey();
        }

        return true;
    }

    public boolean isSupportTemporaryKey() { return getType() == DeviceType.WIFI_LOCK; }

    /**
     * All three must hold: details loaded normally, the current channel is Wi-Fi, and the device
     * store maps a gateway ID to this lock.
     */
    public boolean isWifiAccessable() {

        if (getDetailFlag() != DETAIL_NORMAL) {

            return false;
        } else if (getChannel() != CHANNEL_WIFI) {

            return false;
        }

        return !TextUtils.isEmpty(getMasterID());
    }

    /**
     * Updating is treated as busy alongside connecting, opening and closing.
     */
    public boolean isWorking() { return getStatus() == STATUS_UPDATING || getStatus() == STATUS_CONNECTING || getStatus() == STATUS_OPENING || getStatus() == STATUS_CLOSING; }

    /**
     * Fills five slots indexed by schedule ID from the local keys. It skips empty entries,
     * schedule types outside TYPE_ALWAYS to TYPE_PERIOD, and IDs outside 0 to 4, and a later key
     * with the same ID overwrites an earlier one. Schedules are converted in ext's time zone, so
     * ext must be set.
     */
    public Schedule[] pickLocalKeySchedules() {

        Schedule[] schedules = new Schedule[5];
        Arrays.fill(schedules, null);

        for (KdsLockKey key : localKeySchedules) {

            if (key == null) {

                continue;
            }

            if (key.getScheduleType() < Schedule.TYPE_ALWAYS || key.getScheduleType() > Schedule.TYPE_PERIOD) {

                continue;
            } else if (key.getScheduleID() < 0 || key.getScheduleID() >= 5) {

                continue;
            } else {

                schedules[key.getScheduleID()] = key.getSchedule(ext.getTimeZone());
            }
        }

        return schedules;
    }

    /**
     * Same slotting as pickLocalKeySchedules, but over the keys reported in ext and without the
     * null-entry check.
     */
    public Schedule[] pickLockKeySchedules() {

        Schedule[] schedules = new Schedule[5];
        Arrays.fill(schedules, null);

        for (KdsLockKey key : ext.getKeys()) {

            if (key.getScheduleType() < Schedule.TYPE_ALWAYS || key.getScheduleType() > Schedule.TYPE_PERIOD) {

                continue;
            } else if (key.getScheduleID() < 0 || key.getScheduleID() >= 5) {

                continue;
            } else {

                schedules[key.getScheduleID()] = key.getSchedule(ext.getTimeZone());
            }
        }

        return schedules;
    }

    /**
     * Returns the first key in ext whose type and index both match, or null when none does or ext
     * has no keys.
     */
    public KdsLockKey pickUpKey(int type, int index) {

        if (ext == null || ext.getKeys() == null) {

            return null;
        }

        for (KdsLockKey key : ext.getKeys()) {

            if (key.getType() == type && key.getIndex() == index) return key;
        }

        return null;
    }

    /**
     * Collects every key of the given type, always leaving out the entry with type 0 and index
     * 252.
     */
    public List<KdsLockKey> pickUpKeys(int type) {

        List<KdsLockKey> keys = new ArrayList<>();

        if (ext == null) {

            return keys;
        }

        for (KdsLockKey key : ext.getKeys()) {

            if ((key.getType() == 0 && key.getIndex() == 252) || key.getType() != type) {

                continue;
            } else {

                keys.add(key);
            }
        }

        return keys;
    }

    /**
     * Only negative readings are shown, so -67 prints as -67 dBm, while 0 and positive values
     * print N/A.
     */
    public String printBleSignal() {

        return bleSignal < 0 ? String.format(Locale.getDefault(), "%d dBm", bleSignal) : "N/A";
    }

    public String printHotspot() {

        if (networkConfig == null)
            return null;
        else
            return networkConfig.getSsid();
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
     * sinceLastOperation stays monotonic.
     */
    public void recLastOperation() { lastOperation = SystemClock.elapsedRealtime(); }

    /**
     * Decodes a base-info frame at fixed offsets: bytes 4 to 7 hold the function word, 8 to 11 the
     * state word, 12 the volume, 13 and 14 the language, and 15 the battery. Each value is
     * compared with ext before ext is overwritten, and only changed values go into the returned
     * map. bytes needs at least 16 entries and ext must be set.
     */
    public Map<String, Object> setBaseInfo(byte[] bytes) {

        trace("# \"%s\" base info: %s", getDid(), ByteCodec.bytesToHex(bytes));

        byte[] bytes2 = new byte[2];
        byte[] bytes4 = new byte[4];
        Map<String, Object> params = new HashMap<>();

        // 锁功能  字节
        System.arraycopy(bytes, 4, bytes4, 0, 4);
        if (lockFunctions == null) lockFunctions = new AlfredLockFunctions();
        // Converted at once, because the same bytes4 buffer is refilled with the state word next.
        lockFunctions.setValue(ByteCodec.bytesToInt(bytes4));
        trace(lockFunctions.toString());

        // 锁状态  字节
        System.arraycopy(bytes, 8, bytes4, 0, 4);
        if (lockStates == null) lockStates = new AlfredLockStates();
        lockStates.setValue(ByteCodec.bytesToInt(bytes4));
        trace(lockStates.toString());
        if (ext.needCompatible()) { // 旧设备无法上报开关门状态

            warn("Old lock can not report openclose status!");
        } else {

            setStatus(lockStates.isMainLock() ? STATUS_LOCKED : STATUS_UNLOCKED);
        }

        // 内锁
        if (lockFunctions.isSupportInsideLock()) {

            // The map stores 0 when the inside lock is engaged and 1 when it is not, the reverse
            // of the safe-mode, away-mode and power-save entries. admincodes uses the same
            // reversed encoding as insidelock.
            if (lockStates.isInsideLock() != ext.isInsideLock())
                params.put("insidelock", lockStates.isInsideLock() ? 0 : 1);
            ext.setInsideLock(lockStates.isInsideLock());
        }
        // 安全模式
        if (lockFunctions.isSupportSafeMode()) {

            if (lockStates.isSafeMode() != ext.isSafeMode())
                params.put("safemode", lockStates.isSafeMode() ? 1 : 0);
            ext.setSafeMode(lockStates.isSafeMode());
        }
        // 初始化管理密码
        if (lockFunctions.isSupportInitMasterCodes()) {

            if (lockStates.isInitialAdminCodes() != ext.isInitialAdminCodes())
                params.put("admincodes", lockStates.isInitialAdminCodes() ? 0 : 1);
            ext.setInitialAdminCodes(lockStates.isInitialAdminCodes());
        }
        // 自动落锁
        if (isDeviceML2()) { // ML2
            debug("ML2 should read value from 0x17, skip!");
        } else {

            AutoLockValue autolock = AutoLockValue.valueFrom(lockStates.isAutoLock());
            if (autolock != ext.getAutoLock()) params.put("autolock", autolock.ordinal());
            ext.setAutoLock(autolock);
        }
        // 离家模式
        if (lockFunctions.isSupportAwayMode()) {

            if (lockStates.isAwayMode() != ext.isAwayMode())
                params.put("leavemode", lockStates.isAwayMode() ? 1 : 0);
            ext.setAwayMode(lockStates.isAwayMode());
        }
        // 省电模式
        if (lockFunctions.isSupportBluetooth()) {

            if (lockStates.isPowerSave() != ext.isPowerSave())
                params.put("powersave", lockStates.isPowerSave() ? 1 : 0);
            ext.setPowerSave(lockStates.isPowerSave());
        }
        // 上报API
        if (lockFunctions.isSupportReportAPI()) {

            int api = lockStates.getReportAPI();
            if (api != ext.getReportAPI()) params.put("reportapi", api);
            ext.setReportAPI(api);
        }
        // 音量       字节
        int voice = bytes[12] & 0xFF;
        trace("# voice                 : " + voice);
        // Masking with 0xFF when reading makes the volume 0 to 255 instead of a signed byte.
        if (voice != ext.getVoice()) params.put("voice", voice);
        ext.setVoice(voice);
        // 语言       字节
        System.arraycopy(bytes, 13, bytes2, 0, 2);
        // The two bytes become the language code; the Locale built next is used only for the log
        // line.
        String language = ByteCodec.toPrintableString(bytes2);
        trace("# language              : " + (new Locale(language)).getDisplayLanguage() + "(" + language + ")");
        if (!language.equals(ext.getLanguage())) params.put("language", language);
        ext.setLanguage(language);
        // 电量       字节
        int battery = bytes[15] & 0x7F;
        trace("# battery               : " + battery);
        // Only the low seven bits of byte 15 are battery, so a raw 0x85 gives 5, and a level of 0
        // is raised to 1.
        if (battery <= 0) battery = 1;
        // The battery timestamp is refreshed and reported only when the level changes.
        if (battery != ext.getBattery()) {

            ext.recordBatteryTime();
            params.put("batterytime", ext.getBatteryTime());
            params.put("battery", battery);
        }
        ext.setBattery(battery);

        // 时区
        if (!TimeZone.getDefault().hasSameRules(ext.getTimeZone())) {

            // Triggered when the phone's default zone follows different rules from ext's stored
            // zone, not merely when the ID differs; ext then takes the phone's zone.
            ext.setTimeZone(TimeZone.getDefault().getID());
            params.put("timezone", ext.getTimeZoneValue());
        }

        return params;
    }

    public void setBleSignal(int value) {
        bleSignal = value;
    }

    public void setBleSignalTime(long value) {
        bleSignalTime = value;
    }

    public void setChannel(int value) { channel = value; }

    /**
     * Runs the base copy, then parses each JSON column. ext and capabilities are always reparsed,
     * while network, lock version and WLAN version keep their old values when their column is
     * absent. A JsonSyntaxException marks the detail ABNORMAL and skips the store registration;
     * fields parsed before the failing one keep their new values.
     */
    @Override
    public void setDetails(KdsLockBean bean) {

        super.setDetails(bean);

        try {

            Gson gson = new Gson();
            ext = gson.fromJson(bean.getExtValue(), ExtKdsLock.class);
            capabilities = gson.fromJson(bean.getCapsValue(), KdsLockCapabilities.class);
            if (bean.getNetworkValue() != null) networkConfig = gson.fromJson(bean.getNetworkValue(), NetworkConfigBean.class);
            if (bean.getLockVersionValue() != null) lockVersion = gson.fromJson(bean.getLockVersionValue(), NewVersionBean.class);
            if (bean.getWlanVersionValue() != null) wlanVersion = gson.fromJson(bean.getWlanVersionValue(), NewVersionBean.class);
            // Cleared so that the Bluetooth-derived function and state words are rebuilt by the
            // next setBaseInfo instead of being kept from earlier.
            lockFunctions = null;
            lockStates = null;
        } catch (JsonSyntaxException e) {

            setDetailFlag(DETAIL_ABNORMAL);
            return;
        }

        // Registers a fresh AlfredLock wrapper with the store after each successful parse,
        // including the call from the BleDevice constructor.
        DeviceStoreProxy.getInstance().delegate.addLock(getAlfredLock());
    }

    public void setFetchedNewModuleVersion(boolean value) { this.fetchedNewModuleVersion = value; }

    public void setFetchedNewVersion(boolean value) { this.fetchedNewVersion = value; }

    /**
     * Does nothing until setLocalKeySchedules has created the array. A schedule ID of -1 clears
     * every slot holding a key equal to this one. Any other ID replaces the slot with that number,
     * so ID 3 writes slot 3 and an ID of 5 or more changes nothing.
     */
    public void setLocalKeySchedule(KdsLockKey key) {

        if (localKeySchedules == null) {

            return;
        } else {

            for (int index = 0; index < localKeySchedules.length; index ++) {

                if (key.getScheduleID() == -1) {

                    if (localKeySchedules[index] != null && localKeySchedules[index].equals(key)) {

                        localKeySchedules[index] = null;
                    }
                } else if (key.getScheduleID() == index) {

                    localKeySchedules[index] = key; // 不区分类型，按顺序扫描方式
                }
            }
        }
    }

    /**
     * Accepts exactly five entries and resets to null for anything else. The new array drops null
     * entries and keys with index 255, but holds the same key objects as the input.
     */
    public void setLocalKeySchedules(KdsLockKey[] values) {

        if (values == null || values.length != 5) {

            localKeySchedules = null;
        } else {

            KdsLockKey[] schedules = new KdsLockKey[values.length];
            Arrays.fill(schedules, null);

            for (int index = 0; index < values.length; index++) {

                if (values[index] == null || values[index].getIndex() == 255) {

                    continue; // 跳过不存在的，跳过255的
                } else {

                    schedules[index] = values[index];
                }
            }

            localKeySchedules = schedules;
        }
    }

    public void setLockVersion(UpdateCheckResultBean bean) {
        lockVersion = bean;
    }

    /**
     * Only non-TI locks, whose limits live in ext, are affected; TI limits come from capabilities
     * and are not written here.
     */
    public void setMaxAccessCardSupportNumber(int value) {

        if (ext == null || ext.getPlatform() == DevicePlatform.TI) return;

        ext.setMaxAccesscardNum(value);
    }

    public void setMaxFaceIDSupportNumber(int value) {

        if (ext == null || ext.getPlatform() == DevicePlatform.TI) return;

        ext.setMaxFaceIDNum(value);
    }

    public void setMaxFingerprintSupportNumber(int value) {

        if (ext == null || ext.getPlatform() == DevicePlatform.TI) return;

        ext.setMaxFingerprintNum(value);
    }

    /**
     * type is a raw code here: 3 is access card, 2 fingerprint, 1 PIN key, and other codes are
     * ignored. This numbering differs from the CodeType ordinals used by getMaxKeySupportNumber.
     */
    public void setMaxKeySupportNumber(int type, int max) {

        if (ext == null) {

            return;
        }

        switch (type) {

            case 3:

                setMaxAccessCardSupportNumber(max);
                break;

            case 2:

                setMaxFingerprintSupportNumber(max);
                break;

            case 1:

                setMaxPinKeySupportNumber(max);
                break;
        }
    }

    public void setMaxPinKeySupportNumber(int value) {

        if (ext == null || ext.getPlatform() == DevicePlatform.TI) return;

        ext.setMaxPinkeyNum(value);
    }

    public void setModuleVersion(UpdateCheckResultBean bean) {
        moduleVersion = bean;
    }

    public void setNewModuleVersion(boolean value) { this.newModuleVersion = value; }

    public void setNewVersion(boolean value) { this.newVersion = value; }

    /**
     * Only answers frames whose byte 5 echoes the requested function; otherwise the map is empty.
     * Function 0x83 carries auto-lock in byte 6, which is decoded with fromSetValue and reported
     * by ordinal when it differs from ext. Needs ext set and at least 7 bytes.
     */
    public Map<String, Object> setParameterInfo(byte function, byte[] bytes) {

        trace("# Parameter 0x%02X info: %s", function, ByteCodec.bytesToHex(bytes));

        Map<String, Object> params = new HashMap<>();

        if (bytes[5] != function) return params;

        if (function == (byte) 0x83) {

            AutoLockValue autolock = AutoLockValue.fromSetValue(bytes[6]);
            if (autolock != ext.getAutoLock()) params.put("autolock", autolock.ordinal());
            ext.setAutoLock(autolock);
        }

        return params;
    }

    public void setWlanVersion(UpdateCheckResultBean bean) {
        wlanVersion = bean;
    }

    /**
     * Label for log lines: Host for owned locks, Family or Guest for shared ones by ext's
     * shared-master flag, and Unknown when shared without ext.
     */
    public String showShared() { return isShared() ? (ext == null ? "Unknown" : (ext.isSharedMaster() ? "Family" : "Guest")) : "Host"; }

    /**
     * Milliseconds since recLastOperation on the same clock; before any call it equals the time
     * since boot.
     */
    public long sinceLastOperation() { return SystemClock.elapsedRealtime() - lastOperation; }
}
