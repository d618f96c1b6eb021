/*
 * Sends an unbind request for a device under a gateway and reports the reply to a CloudCallback.
 * The body is built from the ids and the device type value, wrapped by buildParams and posted
 * asynchronously to a path under the static baseUrl. The shared instance comes from getInstance.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.response.HttpResponse;
import com.elrifen.library.holder.GatewayConfigHolder;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayConfig extends BaseRequestParams implements GatewayConfigHolder {

    public static String baseUrl;

    public static GatewayConfig instance;

    public static synchronized GatewayConfig getInstance() {
        if (instance == null) {
            instance = new GatewayConfig();
        }
        return instance;
    }

    @Override
    public void unbindDevice(String gatewayId, String deviceId, DeviceType deviceType, final CloudCallback<JsonObject> callback) {
        JSONObject values = new JSONObject();

        // Only JSONException is caught, so deviceType must not be null; toValue on null would
        // throw out of the method before any request is made.
        try {
            // The gateway id is sent under deviceId and the device being removed under
            // subDeviceId.
            values.put("deviceId", gatewayId);
            values.put("subDeviceId", deviceId);
            values.put("subDeviceType", deviceType.toValue());

        } catch (JSONException e) {
        }

        String path = getBaseUrl() + "/v1/unbind";

        PostRequest req = new PostRequest<>(path);
        // This request is tagged with the device id instead of this object, so each device's
        // unbind carries its own tag.
        req.tag(deviceId);
        req.upJson(buildParams(values));

        // The call returns at once; the anonymous handler later forwards the whole response, and a
        // null callback just drops it.
        req.execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> resp) {
                if (callback != null) {
                    callback.onSuccess(resp);
                }
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> resp) {
                if (callback != null) {
                    callback.onError(resp);
                }
            }
        });
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
