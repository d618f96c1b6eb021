/*
 * Closes a bind chain once the gateway configuration service has accepted the bind. It records the
 * slave as assigned to the master in the shared device list, then reports the task checked. On
 * failure it reports a failed check for the same sequence instead.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

public class AssignCallback extends CloudCallback<JsonObject> {
    public final SubDeviceTaskBase.BindTask bindTask;

    public AssignCallback(SubDeviceTaskBase.BindTask bindTask) {
        this.bindTask = bindTask;
    }

    @Override
    public void onSucc(JsonObject result) {
        DeviceStoreProxy.getInstance().delegate.getDeviceList().assign(bindTask.master, bindTask.slave);
        bindTask.getOuter().onTaskChecked(bindTask.sequence);
    }

    @Override
    public void onFail(CloudError error) {
        SubDeviceTaskBase.failGatewayBind(bindTask.getOuter(), bindTask.sequence, error);
    }
}
