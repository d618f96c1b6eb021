/*
 * Runs as a timer task that queues a keep-alive frame whenever the BLE transceiver is idle. The
 * frame is built for command byte -86 from the current session key and is queued with a 5000 ms
 * timeout and no listener.
 */
package com.elrifen.library.lock;

import java.util.TimerTask;

public class KeepAliveTask extends TimerTask {

    public final BleManager device;

    public KeepAliveTask(BleManager manager) {
        device = manager;
    }

    @Override
    public void run() {
        if (device.transceiver.isBusying()) {
            return;
        }

        byte[] frame = LockFrameUtils.buildRequestFrame((byte) -86, device.authenticator.sessionKey);
        device.transceiver.enqueueWriteTask((byte) -86, frame, 5000L, null);
    }
}
