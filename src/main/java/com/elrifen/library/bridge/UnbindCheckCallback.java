/*
 * Middle link of the unbind chain: after the auth service accepts sub-unbind, it asks the gateway
 * configuration to unbind the slave from the master, passing the lock's type and an
 * UnassignCallback to finish. A sub-unbind failure ends the task as a failed check.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.google.gson.JsonObject;

public class UnbindCheckCallback extends CloudCallback<JsonObject> {

    public final SubDeviceTaskBase.UnbindTask unbindTask;

    public UnbindCheckCallback(SubDeviceTaskBase.UnbindTask unbindTask) {
        this.unbindTask = unbindTask;
    }

    @Override
    public void onSucc(JsonObject result) {
        DeviceType type = unbindTask.lock.getType();
        ByteCodec.gatewayConfig.unbindDevice(unbindTask.master, unbindTask.slave, type, new UnassignCallback(unbindTask));
    }

    @Override
    public void onFail(CloudError error) {
        SubDeviceTaskBase.failSubUnbind(unbindTask.getOuter(), unbindTask.sequence, error);
    }
}
