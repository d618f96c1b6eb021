/*
 * Closes an unbind chain once the gateway configuration service has unbound the lock. It removes
 * the master–slave assignment from the shared device list and reports the task checked, or reports
 * a failed check on error.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

public class UnassignCallback extends CloudCallback<JsonObject> {

    public final SubDeviceTaskBase.UnbindTask unbindTask;

    public UnassignCallback(SubDeviceTaskBase.UnbindTask unbindTask) {
        this.unbindTask = unbindTask;
    }

    @Override
    public void onSucc(JsonObject result) {
        DeviceStoreProxy.getInstance().delegate.getDeviceList().unassign(unbindTask.master, unbindTask.slave);
        unbindTask.getOuter().onTaskChecked(unbindTask.sequence);
    }

    @Override
    public void onFail(CloudError error) {
        SubDeviceTaskBase.failGatewayUnbind(unbindTask.getOuter(), unbindTask.sequence, error);
    }
}
