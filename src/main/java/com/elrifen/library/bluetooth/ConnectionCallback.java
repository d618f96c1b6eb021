package com.elrifen.library.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.elrifen.library.model.AlfredError;

/**
 * GATT-level link events; GattTransceiver casts it to ConnectionStateCallback before use.
 */
public interface ConnectionCallback {
    void onConnected();

    void onConnectedUpdateMode();

    void onDisconnected();

    void onConnectFailed(BluetoothDevice device, AlfredError error);
}
