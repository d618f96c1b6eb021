/*
 * Fetches the account's device list from the cloud, rebuilds the shared gateway and lock lists in
 * AppState from it, then fetches details for every gateway and lock before reporting the outcome.
 * load sends the list request, and its success handler starts DeviceDetailsFetchThread. That
 * thread parses the list and calls rebuildDeviceList, which stages devices through addHostDevice
 * in HostDeviceCache. It then sends two blocking detail requests, gateways first and locks second.
 * The callback field is the shared state: while it is non-null a fetch is running, and successTask
 * or failTask, handed to postTask, call it once and clear it.
 */
package com.elrifen.library.device;

import android.text.TextUtils;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.DeviceDetailsBean;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.context.AppState;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceAssocStatus;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.core.net.model.DeviceInfoBean;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.CloudRequestService;
import com.elrifen.library.device2.DeviceApi;
import com.elrifen.library.device2.DeviceInfosTypeToken;
import com.elrifen.library.device2.JsonObjectCallback;
import com.elrifen.library.device2.KdsLockListToken;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.log.ValueTask;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 重构设备列表模块
 */
public abstract class DeviceListRebuilder extends BaseComponent implements DeviceStore {

    /**
     * Callback of the fetch in progress. While it is non-null, a new load is refused. successTask
     * or failTask set it back to null after calling it once.
     */
    public ResultCallback<Void, CloudError> callback;

    /**
     * Looks a device up in AppState by type and id: GATEWAY is searched in AppState.gateways, and
     * DOOR_LOCK and WIFI_LOCK in AppState.kdsLocks. The first entry whose type and id both match
     * is cast to the caller's type. A null or empty id, any other type, no match or an exception
     * all give null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends AbstractDevice> T getDevice(DeviceType type, String deviceId) {
        if (TextUtils.isEmpty(deviceId))
            return null;
        try {
            switch (type) {
                case GATEWAY:
                    for (Gateway target : AppState.gateways) {
                        // The type is compared as well as the id, so a DOOR_LOCK and a WIFI_LOCK
                        // sharing one id stay distinct.
                        if (target.getType() == type && TextUtils.equals(target.getDeviceID(), deviceId))
                            return (T) target;
                    }
                    break;
                case WIFI_LOCK:
                case DOOR_LOCK:
                    for (KdsLock target : AppState.kdsLocks) {
                        if (target.getType() == type && TextUtils.equals(target.getDeviceID(), deviceId))
                            return (T) target;
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown during the search is swallowed and reported as not found.
            return null;
        }
        return null;
    }

    /**
     * Starts a device-list fetch unless one is already running. The outcome comes later through
     * successTask or failTask, not from this method.
     */
    @Override
    public void load(ResultCallback<Void, CloudError> callback) {
        // A second call while a fetch runs is logged and answered with onSucc at once. The running
        // fetch keeps its own callback and is neither joined nor restarted.
        if (this.callback != null) {
            error("rebuildCallback is running now!");
            if (callback != null)
                callback.onSucc(null);
            return;
        }
        // A null callback is kept as a no-op one, so the field still marks the fetch as running.
        this.callback = callback != null ? callback : new ResultCallback<Void, CloudError>() {
            @Override
            public void onSucc(Void result) {
            }

            @Override
            public void onFail(CloudError error) {
            }
        };
        this.trace("Fetching device list ...");
        // On success the list JSON is processed on a new DeviceDetailsFetchThread, because that
        // thread makes blocking detail requests. On failure the cloud error is stored in failTask
        // and posted.
        CloudCallback listCallback = new CloudCallback() {
            @Override
            public void onSucc(Object obj) {
                JsonObject jsonObject = (JsonObject) obj;
                new DeviceDetailsFetchThread(jsonObject).start();
            }

            @Override
            public void onFail(Object obj) {
                failTask.value = (CloudError) obj;
                postTask(failTask);
            }
        };
        AuthApi authApi = ByteCodec.authApi;
        // The list request goes to the auth service's base URL with that service's request
        // parameters. listCallback.onSucc casts the result it is given to a JsonObject.
        String url = authApi.getBaseUrl() + "/v2/device-list";
        new PostRequest<>(url).tag(authApi).upJson(authApi.buildParams())
                .execute(new JsonObjectCallback(authApi, listCallback));
    }

    ///////////////////////////
    // 重构设备列表
    ///////////////////////////

    public static class HostDeviceCache {
        /**
         * Static staging lists that rebuildDeviceList fills through addHostDevice and then copies
         * into AppState. Outside a rebuild they are empty, because rebuildDeviceList clears them
         * at its start and at its end.
         */
        public static List<Gateway> gateways = new ArrayList<>();
        public static List<KdsLock> locks = new ArrayList<>();
    }

    /**
     * Builds a new Gateway or KdsLock from the list entry and its general data, and appends it to
     * the matching HostDeviceCache list. It keeps the status of an existing device with the same
     * type and id where the rules below allow; with no old device the status is 1. Returns false
     * and adds nothing for any other device type.
     */
    public final boolean addHostDevice(DeviceBean deviceBean, DeviceGeneralBean generalBean) {
        trace("Constructing host device \"%s\" (%s) general data ...", deviceBean.getDeviceID(), deviceBean.getDeviceType());
        switch (deviceBean.getDeviceType()) {
            case GATEWAY:
                // This lookup reads AppState, which still holds the previous list at this point,
                // because rebuildDeviceList replaces it only after every entry has been added.
                Gateway oldGateway = getDevice(deviceBean.getDeviceType(), deviceBean.getDeviceID());
                Gateway gateway;
                if (oldGateway == null)
                    gateway = new Gateway(1, false, deviceBean, generalBean);
                else
                    gateway = new Gateway(oldGateway.getStatus(), false, deviceBean, generalBean);
                HostDeviceCache.gateways.add(gateway);
                return true;
            case DOOR_LOCK:
            case WIFI_LOCK:
                KdsLock oldKdsLock = getDevice(deviceBean.getDeviceType(), deviceBean.getDeviceID());
                KdsLock kdsLock;
                switch (deviceBean.getDeviceType()) {
                    case DOOR_LOCK:
                        // For example, an old DOOR_LOCK with status s on a channel other than
                        // CHANNEL_WIFI yields a new lock with status s, while one on CHANNEL_WIFI
                        // yields status 1.
                        if (oldKdsLock == null) {
                            kdsLock = new KdsLock(1, false, deviceBean, generalBean);
                        } else {
                            // An old lock on the Wi-Fi channel is reset to status 1 instead of keeping
                            // its old status.
                            if (oldKdsLock.getChannel() == KdsLock.CHANNEL_WIFI)
                                kdsLock = new KdsLock(1, false, deviceBean, generalBean);
                            else
                                kdsLock = new KdsLock(oldKdsLock.getStatus(), false, deviceBean, generalBean);
                        }
                        break;
                    case WIFI_LOCK:
                        // WIFI_LOCK always starts at status 1, whatever it was before.
                        kdsLock = new KdsLock(1, false, deviceBean, generalBean);
                        break;
                    default:
                        warn("Unsupported lock type!");
                        return false;
                }
                HostDeviceCache.locks.add(kdsLock);
                return true;
            default:
                break;
        }
        error("Unsupported device type!!!");
        return false;
    }

    /**
     * Returns the shared list object that the fetch thread rebuilds in place, not a copy.
     */
    @Override
    public DeviceListBean getDeviceList() {
        return AppState.deviceList;
    }

    /**
     * Runs after the list request succeeds. It parses and applies the list, then requests details
     * for all gateways and then all locks on this thread. It posts successTask at the end even
     * when some or all detail requests failed; only a list that cannot be parsed or applied posts
     * failTask.
     */
    public class DeviceDetailsFetchThread extends Thread {

        public JsonObject deviceListJson;

        public DeviceDetailsFetchThread(JsonObject json) {
            deviceListJson = json;
        }

        @Override
        public void run() {
            trace("Construct devices data ...");
            try {
                // process device list first
                DeviceListBean deviceListBean = new Gson().fromJson(deviceListJson, DeviceListBean.class);
                if (deviceListBean != null) {
                    // An empty or missing device array clears the whole cache through DeviceCache
                    // and reports success without any detail request. If the subclass does not
                    // implement DeviceCache, the ClassCastException is caught below and reported
                    // as a failure.
                    if (deviceListBean.getDevices() == null || deviceListBean.getDevices().size() == 0) {
                        ((DeviceCache) DeviceListRebuilder.this).clear();
                        postTask(successTask);
                        return;
                    } else {
                        // The shared list is rebuilt first, because rebuildDeviceList reads its
                        // devices and general data.
                        AppState.deviceList.rebuild(deviceListBean);
                        rebuildDeviceList();
                    }
                } else {
                    // Gson returns null for a JSON null. That case is turned into an exception so
                    // the catch below reports it as a failure.
                    throw new Exception("Failed to convert to ALFRED data bean!");
                }
            } catch (Exception e) {
                // Any exception from parsing or rebuilding is reported as a CloudError built
                // without arguments, so the original cause is not passed on.
                failTask.value = new CloudError();
                postTask(failTask);
                return;
            }
            // then process alfred devices
            List<DeviceDetailRequest> requests;
            // Each gateway is set to flag 1 before the request. Below, every gateway that is left
            // without details is set to flag 3.
            if (AppState.gateways.size() != 0) {
                // fetch gateways details
                requests = new ArrayList<>();
                for (Gateway gateway : AppState.gateways) {
                    requests.add(gateway.buildDetailRequest());
                    gateway.setDetailFlag(1);
                }
                CloudRequestService requestService = ByteCodec.cloudRequestService;
                JSONObject body = new JSONObject();
                ResponseBean<DeviceInfosBean> response = null;
                // JSON building errors, network errors and parse errors all leave response null,
                // which is then handled as a failed request.
                try {
                    JSONArray devices = new JSONArray();
                    for (DeviceDetailRequest request : requests) {
                        JSONObject device = new JSONObject();
                        device.put("deviceId", request.getDeviceID());
                        device.put("deviceType", request.getType());
                        device.put("deviceMode", request.getModel());
                        device.put("scopes", new JSONArray(request.getScopes()));
                        device.put("isShare", request.isShare());
                        devices.put(device);
                    }
                    body.put("devices", devices);
                    String url = requestService.getBaseUrl() + "/v1/fetch-infos";
                    // execute() without a callback runs the request synchronously on this thread,
                    // so the lock request below starts only after the gateway response is handled.
                    String json = new PostRequest<>(url).tag(requestService)
                            .upJson(requestService.buildParams(body)).execute().body().string();
                    response = new Gson().fromJson(json, new DeviceInfosTypeToken(requestService).getType());
                } catch (Exception e) {
                }
                if (response != null && response.isSuccess()) {
                    if (response.result != null && response.result.getInfos() != null && response.result.getInfos().size() != 0) {
                        // Each gateway is matched by id against the infos. Null entries and
                        // entries without details are skipped. For example, with three gateways
                        // and usable infos for two of them, the third gets flag 3 and the other
                        // two get their details.
                        for (Gateway gateway : AppState.gateways) {
                            DeviceDetailsBean detailsBean = null;
                            Gateway baseInfo = null;
                            for (DeviceInfoBean info : response.result.getInfos()) {
                                if (info == null || info.getDetails() == null)
                                    continue;
                                if (TextUtils.equals(gateway.getDeviceID(), info.getDeviceID())) {
                                    detailsBean = info.getDetails();
                                    // A gateway also counts as failed when its details hold no
                                    // Gateway base info.
                                    baseInfo = detailsBean.getBaseInfo(Gateway.class);
                                    break;
                                }
                            }
                            if (detailsBean == null || baseInfo == null) {
                                error("Gateway \"%s\" fetch details failed!(details data missing)", gateway.getDeviceID());
                                gateway.setDetailFlag(3);
                            } else {
                                gateway.setDetails(baseInfo, detailsBean);
                                trace("Gateway \"%s\" got details!", gateway.getDeviceID());
                            }
                        }
                    } else {
                        // A successful response with no infos marks every gateway as failed.
                        error("Gateway fetchDetails with illegal response!!!");
                        for (Gateway gateway : AppState.gateways) {
                            gateway.setDetailFlag(3);
                        }
                    }
                } else {
                    error("Gateway fetchDetails failed!!!");
                    for (Gateway gateway : AppState.gateways) {
                        gateway.setDetailFlag(3);
                    }
                }
            }
            // Locks follow the same steps against the lock detail endpoint. Its body uses the
            // deviceid and isshare keys, and its result is a plain list of KdsLockBean.
            if (AppState.kdsLocks.size() != 0) {
                // fetch lock details
                requests = new ArrayList<>();
                for (KdsLock lock : AppState.kdsLocks) {
                    requests.add(lock.buildDetailRequest());
                    lock.setDetailFlag(1);
                }
                DeviceApi deviceApi = ByteCodec.deviceApi;
                JSONObject body = new JSONObject();
                ResponseBean<List<KdsLockBean>> response = null;
                try {
                    JSONArray devs = new JSONArray();
                    for (DeviceDetailRequest request : requests) {
                        JSONObject dev = new JSONObject();
                        dev.put("deviceid", request.getDeviceID());
                        dev.put("isshare", request.getShare());
                        devs.put(dev);
                    }
                    body.put("devs", devs);
                    String url = deviceApi.getBaseUrl() + "/v3/dev/detail";
                    String json = new PostRequest<>(url).upJson(deviceApi.buildParams(body)).execute().body()
                            .string();
                    response = new Gson().fromJson(json, new KdsLockListToken(deviceApi).getType());
                } catch (Exception e) {
                }
                if (response != null && response.isSuccess()) {
                    if (response.result != null && response.result.size() != 0) {
                        for (KdsLock lock : AppState.kdsLocks) {
                            KdsLockBean detailsBean = null;
                            for (KdsLockBean info : response.result) {
                                if (info == null)
                                    continue;
                                if (TextUtils.equals(lock.getDeviceID(), info.getDeviceID())) {
                                    detailsBean = info;
                                    break;
                                }
                            }
                            if (detailsBean == null) {
                                error("%s door lock \"%s\" fetch details failed!(details data missing)", lock.showShared(), lock.getDeviceID());
                                lock.setDetailFlag(3);
                            } else {
                                lock.setDetails(detailsBean);
                                // Details without ext or capabilities count as a failure even
                                // though setDetails has already stored them. On success, the ext
                                // keys are sorted.
                                if (lock.getExt() == null || lock.getCapabilities() == null) {
                                    warn("%s door lock \"%s\" without legal ext data!", lock.showShared(), lock.getDeviceID());
                                    lock.setDetailFlag(3);
                                } else {
                                    lock.getExt().sortKeys();
                                    trace("%s door lock %s \"%s\" got details!", lock.showShared(), lock.getModel(), lock.getDeviceID());
                                }
                            }
                        }
                    } else {
                        error("KdsLock fetchDetails with illegal response!!!");
                        for (KdsLock lock : AppState.kdsLocks) {
                            lock.setDetailFlag(3);
                        }
                    }
                } else {
                    error("KdsLock fetchDetails failed!!!");
                    for (KdsLock lock : AppState.kdsLocks) {
                        lock.setDetailFlag(3);
                    }
                }
            }
            // Reached after both detail phases whatever their outcome, so the caller gets success
            // even when every detail request failed.
            postTask(successTask);
        }
    }

    /**
     * Rebuilds AppState.gateways and AppState.kdsLocks from AppState.deviceList. HOST and GUEST
     * entries go through addHostDevice into the staging lists, which then replace the AppState
     * lists and are sorted by their natural order. Devices whose association status is not VALID
     * are still added; the VALID check only decides what is logged. AppState.alfredLocks and
     * alfredBridges are emptied at the end.
     */
    public final void rebuildDeviceList() {
        // Cleared first so that entries left from any earlier call are not copied in.
        HostDeviceCache.gateways.clear();
        HostDeviceCache.locks.clear();
        this.trace("Construct device list general data ...");
        for (DeviceBean device : AppState.deviceList.getDevices()) {
            switch (device.getAssocType()) {
                case HOST:
                case GUEST:
                    if (!addHostDevice(device, AppState.deviceList.getDeviceGeneral(device.getDeviceID())))
                        continue;
                    if (device.getAssocStatus() != DeviceAssocStatus.VALID) {
                        warn("Host device \"%s\" is abnormal!", device.getDeviceID());
                        continue;
                    }
                    trace("Host device \"%s\" need more details", device.getDeviceID());
                    break;
                default:
                    warn("Device \"%s\" has an unknown association type!", device.getDeviceID());
                    break;
            }
        }
        // update to cache
        AppState.gateways.clear();
        // The old lists stay readable during the loop for addHostDevice's status lookups, and are
        // only swapped out here.
        AppState.gateways.addAll(HostDeviceCache.gateways);
        Collections.sort(AppState.gateways);

        AppState.kdsLocks.clear();
        AppState.kdsLocks.addAll(HostDeviceCache.locks);
        Collections.sort(AppState.kdsLocks);

        // clear cache
        HostDeviceCache.gateways.clear();
        HostDeviceCache.locks.clear();
        AppState.alfredLocks.clear();
        AppState.alfredBridges.clear();
    }

    ///////////////////////////
    // 后任务线程
    ///////////////////////////

    public final Runnable successTask = new Runnable() {
        @Override
        public void run() {
            // Calls and clears the callback once. Clearing it lets the next load start, and the
            // null check makes a repeated run do nothing.
            if (callback != null) {
                callback.onSucc(null);
                callback = null;
            }
        }
    };

    /**
     * Its value is set before it is posted. handle reports the given error once and clears the
     * callback, as successTask does.
     */
    public final ValueTask<CloudError> failTask = new ValueTask<CloudError>() {
        @Override
        public void handle(CloudError value) {
            if (callback != null) {
                callback.onFail(value);
                callback = null;
            }
        }
    };
}
