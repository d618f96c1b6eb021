/*
 * Receives adapter power-state transitions and found devices from BleManager's broadcast receiver.
 */
package com.elrifen.library.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BleStateListener {
    void onStateOn();
    void onStateTurningOn();
    void onStateOff();
    void onStateTurningOff();
    void onDeviceFound(BluetoothDevice device, int rssi);
}
