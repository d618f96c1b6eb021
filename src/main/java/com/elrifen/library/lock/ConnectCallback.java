package com.elrifen.library.lock;

/**
 * Scan listener bound to one connect task; no callbacks are overridden here.
 */
public class ConnectCallback implements BleScanner.ScanListener {
    public final LockKeyManager.ConnectTask task;

    public ConnectCallback(LockKeyManager.ConnectTask task) {
        this.task = task;
    }
}
