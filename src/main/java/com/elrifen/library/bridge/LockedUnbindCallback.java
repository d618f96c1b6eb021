/*
 * Unbind counterpart of LockedBindCallback: once the prior call succeeds it fetches the lock by
 * type and id from the shared device store and submits an UnbindTask to the owner. A missing lock
 * becomes an ILLEGAL_DEVICE error with code -1, and a failed call passes its error straight to the
 * listener.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.pairing.TaskCallback;

public class LockedUnbindCallback implements ResultCallback<Void, CloudError> {

    public final SubDeviceTaskBase owner;
    public final TaskCallback listener;
    public final DeviceType deviceType;
    public final String subDeviceId;

    public LockedUnbindCallback(SubDeviceTaskBase owner, DeviceType deviceType, String subDeviceId, TaskCallback listener) {
        this.owner = owner;
        this.deviceType = deviceType;
        this.subDeviceId = subDeviceId;
        this.listener = listener;
    }

    @Override
    public void onSucc(Void result) {
        KdsLock lock = (KdsLock) DeviceStoreProxy.getInstance().delegate.getDevice(deviceType, subDeviceId);
        if (lock == null) {
            if (listener != null)
                listener.onError(new CloudError(-1, AlfredError.ILLEGAL_DEVICE.toDescription()));
            return;
        }

        // owner.new ties the task to that scheduler instance, so the task takes the owner's
        // gateway id as its master.
        owner.submit(owner.new UnbindTask(lock, listener));
    }

    @Override
    public void onFail(CloudError error) {
        if (listener != null)
            listener.onError(error);
    }
}
