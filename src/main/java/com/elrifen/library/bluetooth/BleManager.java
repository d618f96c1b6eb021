/*
 * Wraps Android Bluetooth Low Energy access in one lazily created manager that gates scan requests
 * and forwards adapter events. Scan requests first check the BLE system feature and the adapter's
 * enabled state. Only if both pass do they reach the shared BleScanner; otherwise they return
 * false without touching it. Separately, a broadcast receiver registered at construction turns
 * adapter state changes and discovery results into calls on the single listener.
 */
package com.elrifen.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.ble.BleScanner;

public final class BleManager {

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    public static BleManager instance;
    public BleScanner scanner;
    /**
     * Only one listener receives adapter events at a time, and while it is null the receiver drops
     * every event.
     */
    public BleStateListener listener;

    /**
     * The scanner is fetched once here, so start and stop always go to the same BleScanner
     * instance. The receiver is registered on the application for the manager's lifetime.
     */
    public BleManager() {
        scanner = BleScanner.getInstance();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        AlfredInitializer.getInstance().context.registerReceiver(receiver, filter);
    }

    /**
     * Synchronized so that concurrent first calls create only one manager, and so register only
     * one receiver.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public boolean isBleSupported() {
        return AlfredInitializer.getInstance().context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = AlfredInitializer.getInstance().bluetoothAdapter;
        // A missing adapter is treated the same as a disabled one.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Returns the scanner's own result only when BLE is supported, the adapter is present and on,
     * and a scanner was obtained; otherwise it returns false without calling the scanner.
     */
    public synchronized boolean startScan(BleScanCallback callback) {
        if (isBleSupported() && isBluetoothEnabled() && scanner != null) {
            return scanner.startScan(callback);
        }
        return false;
    }

    /**
     * The guard matches startScan, so once the adapter is off, a stop request also returns false
     * and never reaches the scanner.
     */
    public synchronized boolean stopScan(BleScanCallback callback) {
        if (isBleSupported() && isBluetoothEnabled() && scanner != null) {
            return scanner.stopScan(callback);
        }
        return false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (TextUtils.isEmpty(intent.getAction())) return;
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which matches none of the four cases, so
                    // no listener call is made.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_ON:
                            if (listener != null) {
                                listener.onStateOn();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (listener != null) {
                                listener.onStateTurningOn();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            if (listener != null) {
                                listener.onStateOff();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (listener != null) {
                                listener.onStateTurningOff();
                            }
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // When the intent carries no RSSI, the value is Short.MIN_VALUE (-32768),
                    // which reaches the listener widened to int; device may be null when the extra
                    // is absent.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    if (listener != null) {
                        listener.onDeviceFound(device, rssi);
                    }
                    break;
            }
        }
    };
}
