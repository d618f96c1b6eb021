/*
 * Scheduler for binding and unbinding one lock under one gateway through the cloud. Each task is a
 * CheckedTask whose send and checkResult steps report back through onTaskSent, onTaskChecked and
 * the failure callbacks. Binding sends a bind request, polls for the gateway's result, then runs
 * sub-bind on the auth service and bind on the gateway configuration service, and finally records
 * the assignment locally. Unbinding has no send request and chains sub-unbind, gateway unbind and
 * local unassignment; callback classes reach back in through getOuter and the static helpers.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.core.net.model.SubdeviceResultBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.GatewayConfigCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.GatewayConfig;
import com.elrifen.library.device2.SubBindCallback;
import com.elrifen.library.device2.SubUnbindCallback;
import com.elrifen.library.device2.SubdeviceResultCallback;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.pairing.CloudTaskScheduler;
import com.elrifen.library.pairing.TaskCallback;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubDeviceTaskBase extends CloudTaskScheduler {
    /**
     * Source of the master id for every task, read when each task is constructed.
     */
    public Gateway gateway;

    public SubDeviceTaskBase(Gateway gateway) {
        this.gateway = gateway;
    }

    public class UnbindTask extends CheckedTask {
        public KdsLock lock;

        public UnbindTask(KdsLock lock, TaskCallback listener) {
            // The gateway id is passed as master and the lock id as slave, together with 30 *
            // 1000L, which is 30000 ms.
            super(gateway.getDeviceID(), lock.getDeviceID(), 30 * 1000L, listener);
            this.lock = lock;
        }

        /**
         * Starts the whole unbind chain at once: sub-unbind on the auth service, then
         * UnbindCheckCallback asks the gateway configuration to unbind, then UnassignCallback
         * removes the pairing locally and marks the task checked. A failure at any link ends in
         * onTaskCheckFailed.
         */
        @Override
        public void checkResult() {
            // As in BindTask, state 3 keeps the checker from posting the unbind chain again.
            state = 3;
            AuthApi authApi = ByteCodec.authApi;
            UnbindCheckCallback unbindCheckCallback = new UnbindCheckCallback(UnbindTask.this);
            JSONObject body = new JSONObject();
            try {
                body.put("masterId", master);
                body.put("slaveId", slave);
                body.put("reserve", "1");
            } catch (JSONException ignored) {
            }
            String url = authApi.getBaseUrl() + "/v1/sub-unbind";
            new PostRequest<>(url).tag(slave).upJson(authApi.buildParams(body))
                    .execute(new SubUnbindCallback(authApi, unbindCheckCallback));
        }

        /**
         * Unbind makes no request at the send stage, so the task is reported sent at once.
         */
        @Override
        public void send() {
            SubDeviceTaskBase.this.onTaskSent(sequence);
        }

        /**
         * Package-private so the top-level callbacks can reach the scheduler that owns the task.
         */
        final SubDeviceTaskBase getOuter() {
            return SubDeviceTaskBase.this;
        }
    }

    /**
     * Bind runs in two stages: send asks the gateway configuration service to start a bind, and
     * checkResult polls for the gateway's result, which on success starts the sub-bind chain.
     */
    public class BindTask extends CheckedTask {
        public KdsLock lock;

        public BindTask(KdsLock lock, TaskCallback listener) {
            super(gateway.getDeviceID(), lock.getDeviceID(), 30 * 1000L, listener);
            this.lock = lock;
        }

        /**
         * Each call makes one query-bind-res request. Status 1 starts the chain, 0 only logs and
         * leaves the state unchanged, 2 fails the task, and any other status is ignored.
         */
        @Override
        public void checkResult() {
            GatewayConfig gatewayConfig = ByteCodec.gatewayConfig;
            String mac = lock.getMac();
            DeviceType type = lock.getType();
            CloudCallback<SubdeviceResultBean> callback = new CloudCallback<SubdeviceResultBean>() {

                @Override
                public void onFail(CloudError error) {
                    failStep(SubDeviceTaskBase.this, sequence, error);
                }

                @Override
                public void onSucc(SubdeviceResultBean result) {
                    int status = result.getStatus();
                    switch (status) {
                        case 1: // has result
                            // Set before the request leaves, so a later check does not post the
                            // sub-bind chain a second time.
                            state = 3;
                            AuthApi authApi = ByteCodec.authApi;
                            BindCallback bindCallback = new BindCallback(BindTask.this);
                            JSONObject body = new JSONObject();
                            try {
                                body.put("masterId", master);
                                body.put("slaveId", slave);
                                body.put("deviceType", lock.getType().toValue());
                            } catch (JSONException ignored) {
                            }
                            String url = authApi.getBaseUrl() + "/v1/sub-bind";
                            new PostRequest<>(url).tag(slave).upJson(authApi.buildParams(body))
                                    .execute(new SubBindCallback(authApi, bindCallback));
                            break;
                        case 0: // no result
                            logDebug(SubDeviceTaskBase.this, "Task%d checkSlaveResult has no result, continue to check ...",
                                    new Object[]{sequence});
                            break;
                        case 2: // request failed
                            // A failure reported by the gateway is turned into a REQUEST_FAILED
                            // error with code -1.
                            failBindRequest(SubDeviceTaskBase.this, sequence, new CloudError(-1, AlfredError.REQUEST_FAILED.toDescription()));
                            break;
                        default:
                    }
                }
            };
            JSONObject body = new JSONObject();
            try {
                body.put("deviceId", master);
                body.put("subDeviceId", slave);
                body.put("subDeviceMac", mac);
                body.put("subDeviceType", type.toValue());
            } catch (JSONException ignored) {
            }
            String url = gatewayConfig.getBaseUrl() + "/v1/query-bind-res";
            new PostRequest<>(url).tag(gatewayConfig).upJson(gatewayConfig.buildParams(body))
                    .execute(new SubdeviceResultCallback(gatewayConfig, callback));
        }

        /**
         * Asks the gateway configuration service to start a bind for the lock's id, MAC and type.
         * Success reports the task sent through completeStep, and failure goes through failSend as
         * a send failure rather than a check failure.
         */
        @Override
        public void send() {
            // step 1 query bind request
            GatewayConfig gatewayConfig = ByteCodec.gatewayConfig;
            String mac = lock.getMac();
            DeviceType type = lock.getType();
            CloudCallback<JsonObject> callback = new CloudCallback<JsonObject>() {
                @Override
                public void onFail(CloudError error) {
                    failSend(SubDeviceTaskBase.this, sequence, error);
                }

                @Override
                public void onSucc(JsonObject result) {
                    completeStep(SubDeviceTaskBase.this, sequence);
                }
            };
            JSONObject body = new JSONObject();
            try {
                body.put("deviceId", master);
                body.put("subDeviceId", slave);
                body.put("subDeviceMac", mac);
                body.put("subDeviceType", type.toValue());
            } catch (JSONException ignored) {
            }
            String url = gatewayConfig.getBaseUrl() + "/v1/query-bind-req";
            new PostRequest<>(url).tag(gatewayConfig).upJson(gatewayConfig.buildParams(body))
                    .execute(new GatewayConfigCallback(gatewayConfig, callback));
        }

        final SubDeviceTaskBase getOuter() {
            return SubDeviceTaskBase.this;
        }
    }

    /**
     * The static helpers below let anonymous and top-level callbacks reach the scheduler's
     * callbacks; all but completeStep and failSend end in onTaskCheckFailed.
     */
    public static void logDebug(SubDeviceTaskBase subDeviceTaskBase, String format, Object[] args) {
        // The format and args are passed unchanged to the scheduler's debug logger.
        subDeviceTaskBase.debug(format, args);
    }

    public static void failStep(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError error) {
        subDeviceTaskBase.onTaskCheckFailed(sequence, error);
    }

    public static void failSubBind(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError error) {
        subDeviceTaskBase.onTaskCheckFailed(sequence, error);
    }

    public static void completeStep(SubDeviceTaskBase subDeviceTaskBase, int sequence) {
        subDeviceTaskBase.onTaskSent(sequence);
    }

    public static void failGatewayBind(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError error) {
        subDeviceTaskBase.onTaskCheckFailed(sequence, error);
    }

    public static void failSubUnbind(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError error) {
        subDeviceTaskBase.onTaskCheckFailed(sequence, error);
    }

    public static void failGatewayUnbind(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError error) {
        subDeviceTaskBase.onTaskCheckFailed(sequence, error);
    }

    public static void failSend(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError error) {
        subDeviceTaskBase.onTaskSendFailed(sequence, error);
    }

    public static void failBindRequest(SubDeviceTaskBase subDeviceTaskBase, int sequence, CloudError cloudError) {
        subDeviceTaskBase.onTaskCheckFailed(sequence, cloudError);
    }

    /**
     * Looks the bridge up in the shared device store by the gateway's id on each call; nothing is
     * cached here.
     */
    public final AlfredBridge getBridge() {
        return DeviceStoreProxy.getInstance().delegate.findBridge(gateway.getDeviceID());
    }
}
