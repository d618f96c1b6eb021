/*
 * Sends raw command frames to a lock through its gateway's cloud API, then asks the cloud for each
 * command's result. A subclass supplies the gateway and the lock. sendCommand builds a frame,
 * wraps it in a CommandTask and submits it to the scheduler inherited from CloudTaskScheduler. A
 * task's send posts the hex-encoded frame and reports whether it was sent, keyed by its sequence
 * number. checkResult posts to the result endpoint and maps the returned status to waiting,
 * checked or failed. Both read the shared gateway configuration from ByteCodec.gatewayConfig.
 */
package com.elrifen.library.lock;

import com.elrifen.library.INetCallback;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.holder.GatewayConfigHolder;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.GatewayConfig;
import com.elrifen.library.device2.GatewayCommandCallback;
import com.elrifen.library.device2.GatewayConfigCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.CommandResultBean;
import com.elrifen.library.pairing.CloudTaskScheduler;
import com.elrifen.library.pairing.TaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLockTask extends CloudTaskScheduler {
    /**
     * Supplies the deviceId of every request, so it must be non-null whenever a CommandTask is
     * built.
     */
    public Gateway gateway;
    /**
     * The lock can be null, and rejectIfNoDevice checks for that case. getLock and CommandTask
     * construction dereference it without a check.
     */
    public KdsLock kdsLock;

    public BaseLockTask(Gateway gateway, KdsLock kdsLock) {
        this.gateway = gateway;
        this.kdsLock = kdsLock;
    }

    /**
     * The frame comes from RequestFrameBuilder for cmd and payload and uses the 20000 ms default
     * timeout. The callback travels with the task, so the outcome arrives asynchronously.
     */
    public final void sendCommand(byte cmd, byte[] str, TaskCallback callback) {
        CommandTask task = new CommandTask(cmd, RequestFrameBuilder.buildRequestFrame(cmd, str), callback);
        submit(task);
    }

    /**
     * Returns true when no lock is set and reports ILLEGAL_DEVICE with code -1, so callers can
     * return early. With a null callback only the return value signals the rejection.
     */
    public final <T> boolean rejectIfNoDevice(INetCallback<T> callback) {
        if (kdsLock == null) {
            if (callback != null) {
                callback.onError(-1, AlfredError.ILLEGAL_DEVICE.toDescription());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks the lock up in the shared device store by the KdsLock device ID, so kdsLock must be
     * non-null.
     */
    public final AlfredLock getLock() {
        return DeviceStoreProxy.getInstance().delegate.findLock(kdsLock.getDeviceID());
    }

    /**
     * Represents one relayed command. The master and slave IDs passed to CheckedTask are the
     * gateway and lock device IDs, and data holds the full request frame.
     */
    public class CommandTask extends CheckedTask {
        public byte[] data;

        public CommandTask(byte cmd, byte[] str, long timeout, TaskCallback callback) {
            super(BaseLockTask.this.gateway.getDeviceID(), BaseLockTask.this.kdsLock.getDeviceID(), timeout, callback);
            this.data = str;
        }

        /**
         * Same as the constructor above, but with a fixed 20000 ms timeout.
         */
        public CommandTask(byte cmd, byte[] str, TaskCallback callback) {
            super(BaseLockTask.this.gateway.getDeviceID(), BaseLockTask.this.kdsLock.getDeviceID(), 20000L, callback);
            this.data = str;
        }

        @Override
        public void send() {
            GatewayConfigHolder holder = ByteCodec.gatewayConfig;
            CloudCallback sendCallback = new CloudCallback() {
                @Override
                public void onFail(Object o) {
                    CloudError cloudError = (CloudError) o;
                    onTaskSendFailed(sequence, cloudError);
                }

                @Override
                public void onSucc(Object o) {
                    onTaskSent(sequence);
                }
            };
            // The shared holder is cast to GatewayConfig, so any other holder type throws
            // ClassCastException here.
            GatewayConfig config = (GatewayConfig) holder;
            JSONObject object = new JSONObject();
            try {
                object.put("deviceId", master);
                object.put("subDeviceId", slave);
                object.put("ackFlag", true);
                // seqId ties the cloud request to this task's sequence, and the callbacks report
                // back to the scheduler with that same sequence.
                object.put("seqId", sequence);
                object.put("data", ByteCodec.bytesToHex(data));
            } catch (JSONException e) {
            }
            String url = config.getBaseUrl() + "/v1/transparent-cmd";
            // The HTTP request is tagged with the sequence number, so okgo can find or cancel it
            // by that tag.
            new PostRequest<>(url).tag(sequence).upJson(config.buildParams(object))
                    .execute(new GatewayConfigCallback(config, sendCallback));
        }

        @Override
        public void checkResult() {
            GatewayConfigHolder holder = ByteCodec.gatewayConfig;
            CloudCallback resultCallback = new CloudCallback() {
                @Override
                public void onFail(Object o) {
                    CloudError cloudError = (CloudError) o;
                    onTaskCheckFailed(sequence, cloudError);
                }

                @Override
                public void onSucc(Object o) {
                    CommandResultBean bean = (CommandResultBean) o;
                    // The status is matched by enum ordinal, so reordering the enum's constants
                    // changes which branch runs. Ordinals above 2 take no action.
                    switch (bean.getStatus().ordinal()) {
                        case 0:
                            // No result yet, keep polling
                            debug("Task%d checkCmd has no result, continue to check ...", sequence);
                            break;
                        case 1:
                            onTaskChecked(sequence);
                            break;
                        case 2:
                            // A failed status becomes a CloudError with code -1 and the
                            // description of the returned error code.
                            onTaskCheckFailed(sequence, new CloudError(-1, bean.getErrorCode().toDescription()));
                            break;
                    }
                }
            };
            GatewayConfig config = (GatewayConfig) holder;
            JSONObject object = new JSONObject();
            try {
                object.put("deviceId", master);
                object.put("subDeviceId", slave);
                object.put("seqId", sequence);
            } catch (JSONException e) {
            }
            String url = config.getBaseUrl() + "/v1/transparent-cmd-res";
            new PostRequest<>(url).tag(sequence).upJson(config.buildParams(object))
                    .execute(new GatewayCommandCallback(config, resultCallback));
        }
    }
}
