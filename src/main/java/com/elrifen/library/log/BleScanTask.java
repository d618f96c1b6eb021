/*
 * Runs a Bluetooth LE scan through BleManager for a set time. startScan registers scanCallback and
 * posts scanTimeout on the main looper, and found devices and scan errors go to the abstract
 * methods. When scanTimeout runs, the scan is stopped and onScanStopped follows.
 */
package com.elrifen.library.log;

import android.bluetooth.BluetoothDevice;

import com.elrifen.library.bluetooth.BleManager;
import com.elrifen.library.bluetooth.BleScanCallback;
import com.elrifen.library.core.ble.BleScanner;

/**
 * A timed Bluetooth LE scan: found devices and failures go to the subclass; when the time is up the scan stops and
 * the subclass hears onScanStopped.
 */
public abstract class BleScanTask extends BaseComponent {

    public final transient BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onStartScan() {
        }

        @Override
        public void onStopScan() {
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleScanTask.this.onScanFailed(errorCode);
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleScanTask.this.onDeviceFound(device, rssi, scanRecord);
        }
    };

    public final transient Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            BleManager.getInstance().stopScan(scanCallback);
            onScanStopped();
        }
    };

    public void startScan(long timeoutMs) {
        // When the scan does not start, onScanFailed gets -1 and no timeout is posted, so
        // onScanStopped is not called.
        if (!BleManager.getInstance().startScan(scanCallback)) {
            onScanFailed(-1);
            return;
        }
        // Posted with this component as its token, so removePostTask or removePostTasks cancels
        // the timeout.
        postTask(timeoutMs, scanTimeout);
    }

    public boolean isScanning() {
        return BleScanner.getInstance().isScaning();
    }

    public abstract void onScanFailed(int error);

    public abstract void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    public abstract void onScanStopped();
}
