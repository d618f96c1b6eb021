/*
 * Single lock GATT transceiver. Writes to the two listed UUIDs go through the separately held
 * resetCharacteristic, and all other UUIDs go to the base transceiver. Once services are
 * discovered, it reports either update mode or a normal connection based on the connection state
 * and the oadSupported and customServiceFound flags.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothGattCharacteristic;

import com.elrifen.library.bluetooth.GattTransceiver;
import com.elrifen.library.device2.ByteCodec;

public final class LockGattConnection extends GattTransceiver implements EmptyContract {
    public static volatile LockGattConnection instance;

    public BluetoothGattCharacteristic resetCharacteristic;
    public Marker dataListener;
    public boolean oadSupported;
    public boolean customServiceFound;

    /**
     * Double-checked locking that relies on the volatile instance field so other threads see the
     * constructed object.
     */
    public static LockGattConnection getInstance() {
        if (instance == null) {
            synchronized (LockGattConnection.class) {
                if (instance == null)
                    instance = new LockGattConnection();
            }
        }
        return instance;
    }

    @Override
    public boolean sendCharacteristic(String uuid, byte[] value) {
        switch (uuid) {
            case "00002a06-0000-1000-8000-00805f9b34fb":
            case "f000ffd1-0451-4000-b000-000000000000":
                // Both UUIDs share one characteristic object, and until it is set, writes to
                // either return false after logging an error.
                if (resetCharacteristic == null) {
                    error("\"%s\" was not properly initialized!", uuid);
                    return false;
                }
                trace("Writting %s to \"%s\" ...", ByteCodec.bytesToHex(value), uuid);
                resetCharacteristic.setValue(value);
                // The result is the return value of writeCharacteristic on the current gatt.
                boolean result = gatt.writeCharacteristic(resetCharacteristic);
                trace("Write to \"%s\" %s", uuid, result ? "success" : "failed!");
                return result;
            default:
                return super.sendCharacteristic(uuid, value);
        }
    }

    @Override
    public void onServicesReady() {
        // Reports update mode only when connected, with the OAD service found and the custom
        // service absent; every other case is reported as a plain connection.
        if (isConnected() && oadSupported && !customServiceFound) {
            if (connectionCallback != null)
                connectionCallback.onConnectedUpdateMode();
        } else {
            if (connectionCallback != null)
                connectionCallback.onConnected();
        }
    }
}
