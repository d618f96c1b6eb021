/*
 * Reports the outcome of a bonded device's authentication to the owning BleManager. A failure
 * dispatches the error and disconnects, and a success marks the device as authenticated.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class AuthCallback implements AlfredCallback<byte[], AlfredError> {
    public final BleManager device;

    public AuthCallback(BleManager manager) {
        device = manager;
    }

    @Override
    public void onFail(AlfredError error) {
        device.error("Bounded device do authentication failed!");
        // The error is reported against the device held by the manager's transceiver, not against
        // a device passed into this callback.
        device.dispatchError(device.transceiver.device, error);
        device.disconnect();
    }

    @Override
    public void onSucc(byte[] pwd) {
        device.trace("We got password3");
        device.trace("Bounded device do authentication success finally!");
        device.onCenterAuthenticated(device.transceiver.device);
    }
}
