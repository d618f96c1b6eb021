/*
 * Unbinds a device from the cloud through one shared instance that holds the id, type and callback
 * of the unbind in progress. unbindDevice posts the cloud unbind with UnbindCallback. That
 * callback either reports failure or starts a device-side removal, and each of its success paths
 * ends in wipeDeviceData, which requests the data wipe and reports success. The callback field is
 * non-null while an unbind runs, and the path that finishes calls it once and clears it.
 */
package com.elrifen.library.device;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.AppStartupApi;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.AuthObjectCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.AppStartupJsonCallback;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备解绑工具
 */
public class DeviceUnbinder extends BaseComponent {

    public String deviceId;
    public DeviceType deviceType;
    public AlfredCallback<Void, CloudError> callback;

    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to other
     * threads.
     */
    public volatile static DeviceUnbinder instance;
    public static DeviceUnbinder getInstance() {
        if (instance == null) {
            synchronized (DeviceUnbinder.class) {
                if (instance == null)
                    instance = new DeviceUnbinder();
            }
        }
        return instance;
    }

    /**
     * Refuses to start while another unbind runs. The new callback fails with -1 and
     * INTERNAL_ERROR, and the running unbind is left untouched.
     */
    public void unbindDevice(String deviceId, DeviceType deviceType, AlfredCallback<Void, CloudError> callback) {
        if (this.callback != null) {
            error("# deleteDeviceCallback is running!");
            if (callback != null)
                callback.onFail(new CloudError(-1, "INTERNAL_ERROR"));
            return;
        }
        trace("# Lock device deletion will start ...");
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        // A null callback is kept as a no-op one, so the field still marks the unbind as running.
        this.callback = callback != null ? callback : new AlfredCallback<Void, CloudError>() {
            @Override
            public void onSucc(Void result) {
            }

            @Override
            public void onFail(CloudError error) {
            }
        };

        // if host device, unbind should get all it's slaves
        List<String> slaves = null;
        // For a gateway, the ids of its slaves are sent as reserves. If the gateway is not found
        // in the store, slaves stays null.
        if (deviceType == DeviceType.GATEWAY) {
            Gateway gateway = DeviceStoreProxy.getInstance().delegate.getDevice(this.deviceType, this.deviceId);
            if (gateway != null)
                slaves = gateway.getSlavesID();
        }
        AuthApi authApi = ByteCodec.authApi;
        JSONObject body = new JSONObject();
        // A JSONException here is ignored, and the request is still sent with whatever fields were
        // set.
        try {
            body.put("deviceId", this.deviceId);
            body.put("deviceType", this.deviceType.toValue());
            body.put("reserves", new JSONArray(slaves));
        } catch (JSONException e) {
        }
        String url = authApi.getBaseUrl() + "/v1/unbind";
        new PostRequest<>(url).tag(authApi).upJson(authApi.buildParams(body))
                .execute(new AuthObjectCallback(authApi, new UnbindCallback(this)));
    }

    ///////////////////////////////////////////
    // 设备数据擦除销毁
    ///////////////////////////////////////////

    public static void wipeDeviceData(final DeviceUnbinder unbinder) {
        // Requests the wipe for the single stored device id and does not use its result. Success
        // is reported right after the request is issued, and the callback and id are cleared so
        // the next unbind can start.
        AppStartupApi startupApi = ByteCodec.appStartupApi;
        List<String> deviceIds = new ArrayList<>();
        deviceIds.add(unbinder.deviceId);
        JSONObject body = new JSONObject();
        try {
            body.put("dids", new JSONArray(deviceIds));
        } catch (JSONException e) {
        }
        String url = startupApi.getBaseUrl() + "/v1/wipe-data";
        new PostRequest<>(url).tag(startupApi).upJson(startupApi.buildParams(body))
                .execute(new AppStartupJsonCallback(startupApi, null));
        if (unbinder.callback != null) {
            unbinder.callback.onSucc(null);
            unbinder.callback = null;
        }
        unbinder.deviceId = null;
    }
}
