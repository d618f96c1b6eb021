package com.elrifen.library.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the events of a BleScanner scan: start, stop, failure and each device found.
 */
public interface BleScanCallback {
    void onStartScan();

    void onStopScan();

    void onScanFailed(int errorCode);

    /**
     * Can be called again for the same device; LockScanner filters repeated records.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
