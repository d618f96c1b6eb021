/*
 * Carries out bridge operations for one Gateway. Pairing and unpairing a sub-device are queued as
 * tasks through the base class. Restart, factory reset and time-zone changes are sent as JSON POST
 * requests. Each operation turns the cloud's callback into a call on the caller's INetCallback,
 * and says nothing when the caller passed null. Pair and unpair first look the sub-device up in
 * the shared device store; when it is absent, they load the store and let a callback carry on.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.IBridgeManager;
import com.elrifen.library.ILockRemoteManager;
import com.elrifen.library.INetCallback;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.CloudRequestService;
import com.elrifen.library.device2.GatewayConfig;
import com.elrifen.library.device2.ResetCallback;
import com.elrifen.library.device2.RestartCallback;
import com.elrifen.library.device2.TimeZoneUpdateCallback;
import com.elrifen.library.lock.RemoteLockManager;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.pairing.TaskCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeManagerImpl extends GatewayTimeZoneBase implements IBridgeManager {
    public BridgeManagerImpl(Gateway gateway) {
        super(gateway);
    }

    @Override
    public AlfredBridge getAccessDevice() {
        return super.getBridge();
    }

    @Override
    public ILockRemoteManager getSubdeviceLock(final String deviceID, final DeviceType deviceType) {
        // Builds a new RemoteLockManager on each call, all sharing this manager's gateway, so
        // callers that want one instance must keep the returned object.
        return new RemoteLockManager(super.gateway, deviceID, deviceType);
    }

    @Override
    public void getTimeZoneSupports(INetCallback<List<AlfredTimeZone>> baseNetCallback) {
        // Each call starts its own TimeZoneLoader, so two calls run two separate loads.
        new TimeZoneLoader(baseNetCallback).start();
    }

    @Override
    public void pairSubdevice(final INetCallback<AlfredBridge> netCallback,
            final String deviceID, final DeviceType deviceType) {
        // On success it reports the bridge as it stands after the bind, read through getBridge; on
        // error it passes on the CloudError code and message.
        TaskCallback taskCallback = new TaskCallback() {
            @Override
            public void onSuccess() {
                if (netCallback != null) {
                    netCallback.onSuccess(BridgeManagerImpl.this.getBridge());
                }
            }

            @Override
            public void onError(CloudError error) {
                if (netCallback != null) {
                    netCallback.onError(error.getCode(), error.getMsg());
                }
            }
        };

        // The sub-device is looked up by type and ID, and the result is cast to KdsLock, so this
        // path serves lock sub-devices.
        KdsLock subDevice = (KdsLock) DeviceStoreProxy.getInstance().delegate.getDevice(
                deviceType, deviceID);
        // When the store does not yet hold the device, the store is loaded and LockedBindCallback
        // gets this manager, the type, the ID and taskCallback so the bind can go on after the
        // load; otherwise the BindTask is queued at once.
        if (subDevice == null) {
            DeviceStoreProxy.getInstance().delegate.load(
                    new LockedBindCallback(this, deviceType, deviceID, taskCallback));
        } else {
            super.submit(new SubDeviceTaskBase.BindTask(subDevice, taskCallback));
        }
    }

    @Override
    public void restart(final INetCallback<Void> netCallback) {
        // The target is the gateway itself, not a sub-device; its ID and the toValue form of its
        // type go into the body as deviceId and deviceType.
        String deviceID = gateway.getDeviceID();
        DeviceType deviceType = gateway.getType();
        CloudCallback cloudCallback = new CloudCallback() {
            @Override
            public void onFail(Object result) {
                // The failure result is cast to CloudError without a check, so RestartCallback
                // must deliver a CloudError here.
                CloudError cloudError = (CloudError) result;
                if (netCallback != null) {
                    netCallback.onError(cloudError.getCode(), cloudError.getMsg());
                }
            }

            @Override
            public void onSucc(Object result) {
                // The response body is not read; success is reported with a null value.
                if (netCallback != null) {
                    netCallback.onSuccess(null);
                }
            }
        };

        CloudRequestService requestService = ByteCodec.cloudRequestService;
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceID);
            body.put("deviceType", deviceType.toValue());
        } catch (JSONException e) {
            // keys are constant, so put does not fail here
        }
        String url = requestService.getBaseUrl() + "/v1/restart";
        // buildParams wraps the body before upJson sends it as the POST payload, and
        // RestartCallback takes the response along with the request service and passes the outcome
        // to cloudCallback.
        new PostRequest<>(url).upJson(requestService.buildParams(body))
                .execute(new RestartCallback(requestService, cloudCallback));
    }

    /**
     * Builds the same request as restart but posts it to the reset path and reads the reply
     * through ResetCallback; success is also reported with a null value.
     */
    @Override
    public void restore(final INetCallback<Void> netCallback) {
        String deviceID = gateway.getDeviceID();
        DeviceType deviceType = gateway.getType();
        CloudCallback cloudCallback = new CloudCallback() {
            @Override
            public void onFail(Object result) {
                CloudError cloudError = (CloudError) result;
                if (netCallback != null) {
                    netCallback.onError(cloudError.getCode(), cloudError.getMsg());
                }
            }

            @Override
            public void onSucc(Object result) {
                if (netCallback != null) {
                    netCallback.onSuccess(null);
                }
            }
        };

        CloudRequestService requestService = ByteCodec.cloudRequestService;
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceID);
            body.put("deviceType", deviceType.toValue());
        } catch (JSONException e) {
            // keys are constant, so put does not fail here
        }
        String url = requestService.getBaseUrl() + "/v1/reset";
        new PostRequest<>(url).upJson(requestService.buildParams(body))
                .execute(new ResetCallback(requestService, cloudCallback));
    }

    @Override
    public void setTimezone(INetCallback<Void> baseNetCallback, AlfredTimeZone alfredTimeZone) {
        String deviceID = gateway.getDeviceID();
        String tzName = alfredTimeZone.getTzName();
        int tzValue = alfredTimeZone.getTzValue();
        // A gateway without cloud time-zone support gets an empty tzDistrict, so for it only
        // tzName and tzValue carry the zone.
        String tzDistrict = gateway.isSupportCloudTimeZone() ? alfredTimeZone.getTzDistrict() : "";
        // The adapter wraps the caller's callback together with this manager, and the result of
        // the update reaches baseNetCallback through it.
        NetCallbackAdapter callbackAdapter = new NetCallbackAdapter(this, baseNetCallback);
        GatewayConfig gatewayConfig = ByteCodec.gatewayConfig;
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceID);
            body.put("tzName", tzName);
            body.put("tzValue", tzValue);
            body.put("tzDistrict", tzDistrict);
            // autoAdjust is sent as 0 on every call.
            body.put("autoAdjust", 0);
        } catch (JSONException e) {
            // keys are constant, so put does not fail here
        }
        String url = gatewayConfig.getBaseUrl() + "/v1/time-config";
        // Tagging with gatewayConfig lets OkGo cancel this request along with others that carry
        // the same tag.
        new PostRequest<>(url).tag(gatewayConfig)
                .upJson(gatewayConfig.buildParams(body))
                .execute(new TimeZoneUpdateCallback(gatewayConfig, callbackAdapter));
    }

    @Override
    public void unpairSubdevice(final INetCallback<AlfredBridge> netCallback,
            final String deviceID, final DeviceType deviceType) {
        // Works as in pairSubdevice; on success the bridge is read after the unbind.
        TaskCallback taskCallback = new TaskCallback() {
            @Override
            public void onSuccess() {
                if (netCallback != null) {
                    netCallback.onSuccess(BridgeManagerImpl.this.getBridge());
                }
            }

            @Override
            public void onError(CloudError error) {
                if (netCallback != null) {
                    netCallback.onError(error.getCode(), error.getMsg());
                }
            }
        };

        KdsLock subdevice = (KdsLock) DeviceStoreProxy.getInstance().delegate.getDevice(
                deviceType, deviceID);
        // Mirrors pairSubdevice: an absent sub-device hands the unbind to LockedUnbindCallback
        // after a store load, and a present one queues an UnbindTask.
        if (subdevice == null) {
            DeviceStoreProxy.getInstance().delegate.load(
                    new LockedUnbindCallback(this, deviceType, deviceID, taskCallback));
        } else {
            super.submit(new SubDeviceTaskBase.UnbindTask(subdevice, taskCallback));
        }
    }

}
