/*
 * Connects the owner manager to its lock: after the token check it ends at once when the device is
 * already connected, otherwise it claims the shared DeviceIdScanner and starts a 5000 ms scan for
 * owner.deviceId; every other outcome goes to owner.fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;

public class ConnectTask extends VarargsTask<Void> {
    public final LockKeyManager owner;

    public ConnectTask(LockKeyManager owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Void... args) {
        // connect to target lock
        AlfredError result = owner.validateToken();
        if (result == AlfredError.NONE_ERROR) {
            result = owner.checkConnectable(owner.deviceId, true);
            if (result == AlfredError.NONE_ERROR) {
                owner.trace("\"%s\" was connected already", owner.deviceId);

                // The owner's task field is cleared before the connect callback runs, and the
                // callback gets null.
                owner.task = null;

                if (owner.connectCallback != null) {
                    owner.connectCallback.onConnected(null);
                }
                return;
            }

            // CONNECTION_OCCUPIED skips the scan and goes straight to fail with that error.
            if (result != AlfredError.CONNECTION_OCCUPIED) {
                DeviceIdScanner scanner = DeviceIdScanner.getInstance();
                String deviceId = owner.deviceId;
                ConnectCallback callback = new ConnectCallback(this);
                // The scanner is taken only when it has no listener and is not scanning; otherwise
                // the request fails as REQUEST_BUSYING.
                if (scanner.mListener == null && !scanner.isScanning()) {
                    scanner.mListener = callback;
                    scanner.targetDeviceId = deviceId;
                    BleManager.getInstance().disconnect();
                    scanner.startScan(5000L);
                    return;
                }
                result = AlfredError.REQUEST_BUSYING;
            }
        }
        owner.fail(result);
    }
}
