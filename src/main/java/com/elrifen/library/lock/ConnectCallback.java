/*
 * A scan listener that keeps a reference to the ConnectTask it serves.
 */
package com.elrifen.library.lock;

public class ConnectCallback implements DeviceIdScanner.ScanListener {
    public final ConnectTask task;

    public ConnectCallback(ConnectTask task) {
        this.task = task;
    }
}
