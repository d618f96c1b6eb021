/*
 * Represents a gateway device whose details come from a cloud fetch. fetchDetails posts one detail
 * request, and a matching reply goes to setDetails, which stores the TF-card config, parses the
 * capability JSON and registers an AlfredBridge wrapper with the shared device store. The detail
 * flag both blocks overlapping fetches and records how the last fetch ended. The values that
 * setDetails stores then drive the queries for sub-device types, cloud time zone support and
 * TF-card presence.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.core.net.model.DeviceInfoBean;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.DeviceInfosCallback;
import com.elrifen.library.device2.CloudRequestService;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gateway extends CommonDevice<Gateway> {

    @Expose(deserialize = false, serialize = false)
    public GatewayCapability capabilities;      //网关限制信息,能力项
    @Expose(deserialize = false, serialize = false)
    public TfCardConfig tfCardConfig;           // TF卡配置信息

    /**
     * Gateways start hidden. Two scopes are added to the inherited detail scopes, matching the
     * capability and TF-card config entries that setDetails reads.
     */
    public Gateway(int onlineStatus, boolean shared, DeviceBean bean, DeviceGeneralBean general) {
        super(onlineStatus, shared, bean, general);
        this.setVisible(false);

        this.detailScopes.add("capability");
        this.detailScopes.add("tfcardConfig");
    }

    private AlfredBridge getAlfredBridge() {
        return new AlfredBridge(this);
    }

    /**
     * Reads the slave list from the shared device store's general record for this device ID, and
     * gives a new empty list when the store has no record.
     */
    public List<String> getSlavesID() {
        DeviceGeneralBean gateway = DeviceStoreProxy.getInstance().delegate.getDeviceList().getDeviceGeneral(deviceID);
        return gateway == null ?
                new ArrayList<String>() : gateway.getSlaves();
    }

    /**
     * Falls back to a single DOOR_LOCK entry when capabilities are absent, the list is empty, or
     * no code maps to a known type. Parsing stops at the first entry that throws but keeps the
     * types already added: for "4,x,7", 4 is tried, "x" throws and 7 is never read. A code with a
     * space, such as " 4", also throws.
     */
    public List<DeviceType> getSupportSubDevTypes() {
        List<DeviceType> devices = new ArrayList<>();
        if (capabilities == null || TextUtils.isEmpty(capabilities.getSupportSubDevTypes())) {
            devices.add(DeviceType.DOOR_LOCK);
        } else {
            try {
                String[] split = capabilities.getSupportSubDevTypes().split(",");
                for (String s : split) {
                    DeviceType type = DeviceType.valueFrom(Integer.parseInt(s));
                    // UNKNOWN results are dropped, so unrecognized codes never reach the caller.
                    if (type != DeviceType.UNKNOWN) {
                        devices.add(type);
                    }
                }
            } catch (Exception ignored) {
            }

            if (devices.size() == 0)
                devices.add(DeviceType.DOOR_LOCK);
        }

        return devices;
    }

    //############### 业务：TF卡信息 ##################

    public TfCardConfig getTfCardConfig() {
        return tfCardConfig;
    }

    @Override
    public void fetchDetails() {
        fetchDetails(null);
    }

    @Override
    public void fetchDetails(final ResultCallback<Gateway, CloudError> callback) {
        // Rejects an overlapping fetch and leaves the flag unchanged, so the running fetch still
        // owns it.
        if (getDetailFlag() == DETAIL_FETCHING) {
            warn("\"%s\" is fetching now!", getDeviceID());
            if (callback != null)
                callback.onFail(new CloudError(-1, AlfredError.REQUEST_BUSYING.toDescription()));
            return;
        }

        // Set before the request is sent, so any call that arrives before the reply is rejected by
        // the check above.
        setDetailFlag(DETAIL_FETCHING);

        CloudRequestService service = ByteCodec.cloudRequestService;
        List<DeviceDetailRequest> requests = Collections.singletonList(buildDetailRequest());
        CloudCallback<DeviceInfosBean> cloudCallback = new CloudCallback<DeviceInfosBean>() {
            @Override
            public void onFail(CloudError cloudError) {
                error("Device \"%s\" fetch details failed!(%d, \"%s\")",
                        deviceID,
                        cloudError.getCode(),
                        cloudError.getMsg());
                setDetailFlag(DETAIL_ABNORMAL);
                if (callback != null)
                    callback.onFail(cloudError);
            }

            @Override
            public void onSucc(DeviceInfosBean infos) {
                // Only the first entry whose device ID equals this gateway's is examined, and
                // other devices' entries are skipped.
                for (DeviceInfoBean one : infos.getInfos()) {
                    if (one != null && TextUtils.equals(one.getDeviceID(), getDeviceID())) {
                        if (one.getDetails() != null) {
                            Gateway bridge = one.getDetails().getBaseInfo(Gateway.class);
                            if (bridge != null) {
                                setDetails(bridge, one.getDetails());
                                // Malformed capability JSON leaves the flag at 3 (failed).
                                if (getDetailFlag() != DETAIL_NORMAL) break;

                                trace("Device \"%s\" got details!", deviceID);
                                if (callback != null)
                                    callback.onSucc(Gateway.this);
                                // Returning here skips the failure handling below, which otherwise
                                // runs for a missing match, missing details, a null base info or
                                // malformed capabilities.
                                return;
                            }
                        }

                        break;
                    }
                }

                // Reports a generic request-failed error rather than a cloud error code, because
                // the call itself succeeded.
                error("Device \"%s\" fetch details failed!(details data missing)", deviceID);
                setDetailFlag(DETAIL_ABNORMAL);
                if (callback != null)
                    callback.onFail(new CloudError(-1, AlfredError.REQUEST_FAILED.toDescription()));
            }
        };

        // Builds a devices array holding the ID, type, model, scopes and share flag of each
        // request. A JSONException is swallowed, which leaves whatever was added so far, and the
        // request is still sent.
        JSONObject params = new JSONObject();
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
            params.put("devices", devices);
        } catch (JSONException ignored) {
        }

        // The request is tagged with the service object, and DeviceInfosCallback wraps
        // cloudCallback to deliver the parsed reply.
        String url = service.getBaseUrl() + "/v1/fetch-infos";
        new PostRequest<DeviceInfosBean>(url)
                .tag(service)
                .upJson(service.buildParams(params))
                .execute(new DeviceInfosCallback(service, cloudCallback));
    }

    @Override
    public void setDetails(Gateway details, DeviceDetailsBean bean) {
        // Runs the inherited detail copy first. The TF-card config is stored even if capability
        // parsing then fails.
        super.setDetails(details, bean);

        this.tfCardConfig = bean.getTfcardConfig();

        // On malformed JSON the assignment never happens, so capabilities keeps its previous
        // value, the flag becomes abnormal and no bridge is registered. fetchDetails then sees the
        // flag and reports failure.
        try {
            this.capabilities = new Gson().fromJson(bean.getCapability(), GatewayCapability.class);
        } catch (JsonSyntaxException e) {
            setDetailFlag(DETAIL_ABNORMAL);
            return;
        }

        DeviceStoreProxy.getInstance().delegate.addBridge(getAlfredBridge());
    }

    /**
     * 是否支持云端时区设置
     */
    public boolean isSupportCloudTimeZone() {
        // True when either time-zone field is positive. A missing capability object, or both
        // fields at zero or below, gives false.
        return (capabilities != null
                && (capabilities.getTimeZoneVersion() > 0 || capabilities.getNewTimeZone() > 0));
    }

    public boolean hasTfCard() {
        // A missing config, or one whose status is 1, counts as no TF card.
        return !(tfCardConfig == null || tfCardConfig.status == 1);
    }

    public boolean hasNewVersion() {
        // True only when a new version exists whose version string is non-empty and differs from
        // firmwareVer, and whose note URL is non-empty.
        return !(newVersion == null
                || TextUtils.isEmpty(newVersion.getVersion())
                || newVersion.getVersion().equals(firmwareVer)
                || TextUtils.isEmpty(newVersion.getNoteURL()));
    }
}
