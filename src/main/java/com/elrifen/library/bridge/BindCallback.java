/*
 * Second link of a bind chain, run after the auth service's sub-bind call returns. On success it
 * posts the master and slave ids to the gateway configuration service's bind endpoint, wrapping an
 * AssignCallback that finishes the chain. On failure the task's sequence is reported as a failed
 * check, so the gateway bind is never attempted.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.GatewayConfigCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.GatewayConfig;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCallback extends CloudCallback<JsonObject> {
    public final SubDeviceTaskBase.BindTask bindTask;

    public BindCallback(SubDeviceTaskBase.BindTask bindTask) {
        this.bindTask = bindTask;
    }

    @Override
    public void onSucc(JsonObject result) {
        GatewayConfig gatewayConfig = ByteCodec.gatewayConfig;
        String master = bindTask.master;
        String slave = bindTask.slave;
        AssignCallback assignCallback = new AssignCallback(bindTask);
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", master);
            body.put("subDeviceId", slave);
        } catch (JSONException ignored) {
        }
        String url = gatewayConfig.getBaseUrl() + "/v1/bind";
        new PostRequest<>(url).tag(slave).upJson(gatewayConfig.buildParams(body))
                .execute(new GatewayConfigCallback(gatewayConfig, assignCallback));
    }

    @Override
    public void onFail(CloudError error) {
        SubDeviceTaskBase.failSubBind(bindTask.getOuter(), bindTask.sequence, error);
    }
}
