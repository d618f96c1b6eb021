/*
 * Thin subclass of BleDevice that passes the Bluetooth device and its raw scan record unchanged to
 * the base constructor.
 */
package com.elrifen.library.model;

import android.bluetooth.BluetoothDevice;

import com.elrifen.library.core.model.BleDevice;

public class AlfredBleDevice extends BleDevice
{
    public AlfredBleDevice( BluetoothDevice bluetoothDevice, byte[] scanRecord )
    {
        super( bluetoothDevice, scanRecord );
    }
}
