/*
 * Bridges a device lookup to the connection. A found AlfredBleDevice is wrapped with the manager's
 * lock into a DeviceInfo and connected. A failure goes to the manager's connect callback, when one
 * is set.
 */
package com.elrifen.library.lock;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;

public class LockConnectCallback implements AlfredCallback {

    public final LockKeyManager manager;

    public LockConnectCallback(LockKeyManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFail(Object obj) {
        AlfredError error = (AlfredError) obj;
        ILockConnecter.IConnectCallback connectCallback = manager.connectCallback;
        if (connectCallback != null) {
            // No device exists on failure, so null is passed in its place.
            connectCallback.onConnectFailed(null, error);
        }
    }

    @Override
    public void onSucc(Object obj) {
        // 成功
        AlfredBleDevice device = (AlfredBleDevice) obj;
        DeviceInfo info = new DeviceInfo(device, manager.lock);
        manager.connectLock(info);
    }
}
