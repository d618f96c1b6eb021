/*
 * Manages one GATT link to a lock. After connection it discovers services, picks out the write and
 * notify characteristics, enables notifications through a queue of descriptor writes, and then
 * reports readiness through onServicesReady. The callback object drives the sequence: a connect
 * event starts discovery, discovery fills the descriptor queue and starts draining it, and each
 * successful descriptor write drains the next entry until the queue is empty and State becomes 2.
 * Notifications, read replies and write results go to the lock connection's data listener, and
 * every reported disconnect runs closeGatt to reset link state. Subclasses must be
 * LockGattConnection, because the callbacks and closeGatt cast this to it.
 */
package com.elrifen.library.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.lock.LockGattConnection;
import com.elrifen.library.lock.LockTaskManager.ConnectionStateCallback;
import com.elrifen.library.lock.LockTaskManager.NotifyHandler;
import com.elrifen.library.log.BaseComponent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class GattTransceiver extends BaseComponent {
    /**
     * Static, so one queue is shared by every transceiver instance, and closeGatt on any instance
     * clears it for all. Entries wait here until processDescriptorQueue writes them one at a time,
     * since the next write starts only from onDescriptorWrite.
     */
    public static final ConcurrentLinkedQueue<BluetoothGattDescriptor> descriptorQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set during discovery and cleared by closeGatt; it stays null when the notify service or its
     * characteristic is absent.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * The only characteristic sendCharacteristic writes to; while it is null, sends to its UUID
     * return false.
     */
    public BluetoothGattCharacteristic writeCharacteristic;

    public BluetoothDevice device;

    /**
     * Only cleared in this class. The callbacks use this field rather than their gatt parameter,
     * so it must be non-null when the first event arrives.
     */
    public BluetoothGatt gatt;
    // 0 = disconnected, 2 = services ready
    public int State;

    /**
     * Must be a ConnectionStateCallback, since closeGatt casts it; it is told of a disconnect once
     * and then cleared.
     */
    public ConnectionCallback connectionCallback;

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            trace("onConnectionStateChange(status %d to %d)", status, newState);

            // Other states, such as connecting or disconnecting, are only traced.
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    trace("GATT disconnected");
                    // Every disconnect the stack reports, including those requested by the error
                    // paths below, tears down link state here.
                    closeGatt();
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    trace("GATT connected");
                    GattTransceiver.this.gatt.discoverServices();
                    trace("GATT start to discovery services ...");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            trace("onServicesDiscovered(status %d)", status);

            // A failed discovery disconnects; the resulting disconnect callback then runs
            // closeGatt, and onServicesReady is not reached.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                error("onServicesDiscovered with unsuccess status!");
                GattTransceiver.this.gatt.disconnect();
                return;
            }

            List<BluetoothGattService> serviceses = gatt.getServices();
            // Every service is visited, so a device lacking the write or notify service still
            // reaches the queue drain at the end and can be reported ready with that
            // characteristic null.
            for (BluetoothGattService service : serviceses) {
                trace("# We found GATT Service \"%s\"", service.getUuid().toString());
                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                for (BluetoothGattCharacteristic c : chars) {
                    trace("## With Characteristic \"%s\"", c.getUuid().toString());
                }

                switch (service.getUuid().toString()) {
                    case "0000ffe5-0000-1000-8000-00805f9b34fb":
                        writeCharacteristic = service.getCharacteristic(UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"));
                        if (writeCharacteristic == null) {
                            error("ble write service missing characteristic %s!", "0000ffe9-0000-1000-8000-00805f9b34fb");
                        }
                        break;
                    case "0000ffe0-0000-1000-8000-00805f9b34fb":
                        notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
                        if (notifyCharacteristic == null) {
                            error("ble notify service missing characteristic %s!", "0000ffe4-0000-1000-8000-00805f9b34fb");
                            break;
                        }
                        if (!GattTransceiver.this.gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                            // No lock reply could arrive, so the link is dropped like a failed
                            // discovery rather than reported ready.
                            error("GATT setCharacteristicNotification failed!");
                            GattTransceiver.this.gatt.disconnect();
                            return;
                        }
                        // 00002902 is the standard Client Characteristic Configuration descriptor,
                        // and writing ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send
                        // notifications. If the characteristic has no such descriptor, nothing is
                        // queued and only the local setCharacteristicNotification applies.
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            enqueueDescriptor(descriptor);
                        }
                        break;
                    default: {
                        // Other services are recorded on the lock connection
                        LockGattConnection connection = (LockGattConnection) GattTransceiver.this;
                        switch (service.getUuid().toString()) {
                            case "0000fff0-0000-1000-8000-00805f9b34fb":
                                connection.customServiceFound = true;
                                break;
                            case "f000ffc0-0451-4000-b000-000000000000":
                            case "00060000-f8ce-11e4-abf4-0002a5d5c51b":
                                connection.oadSupported = true;
                                break;
                            case "f000ffd0-0451-4000-b000-000000000000":
                                // This service and the one below both set resetCharacteristic, so
                                // on a device offering both, the one discovered later wins.
                                connection.resetCharacteristic = service.getCharacteristic(UUID.fromString("f000ffd1-0451-4000-b000-000000000000"));
                                if (connection.resetCharacteristic == null) {
                                    connection.error("SERVICE_UUID_TI_OAD_RESET missing characteristic %s!",
                                            "f000ffd1-0451-4000-b000-000000000000");
                                }
                                break;
                            case "00001802-0000-1000-8000-00805f9b34fb":
                                connection.resetCharacteristic = service.getCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"));
                                if (connection.resetCharacteristic == null) {
                                    connection.error("SERVICE_UUID_IMMEDIATE_ALERT missing characteristic %s!",
                                            "00002a06-0000-1000-8000-00805f9b34fb");
                                }
                                break;
                        }
                        break;
                    }
                }
            }

            // Starts the descriptor chain. With nothing queued, for example when no notify
            // descriptor was found, this marks the link ready at once.
            processDescriptorQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LockGattConnection connection = (LockGattConnection) GattTransceiver.this;
            verbose("onCharacteristicChanged(\"%s\")", characteristic.getUuid().toString());
            verbose("Characteristic value: %s", ByteCodec.bytesToHex(characteristic.getValue()));

            // Notifications are forwarded with the characteristic UUID as a string. When no data
            // listener is set, they are only logged. dataListener must be a NotifyHandler, or this
            // cast throws.
            NotifyHandler handler = (NotifyHandler) connection.dataListener;
            if (handler != null) {
                handler.onDataReceived(characteristic.getUuid().toString(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LockGattConnection connection = (LockGattConnection) GattTransceiver.this;
            trace("onCharacteristicRead(\"%s\", %d)", characteristic.getUuid().toString(), status);
            trace("Characteristic value: %s", ByteCodec.bytesToHex(characteristic.getValue()));

            NotifyHandler handler = (NotifyHandler) connection.dataListener;
            // A successful read is delivered through onDataReceived exactly like a notification,
            // so the handler sees read replies and notifications the same way; a failure goes to
            // onSendError with the GATT status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (handler != null) {
                    handler.onDataReceived(characteristic.getUuid().toString(), characteristic.getValue());
                }
            } else if (handler != null) {
                handler.onSendError(characteristic.getUuid().toString(), status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LockGattConnection connection = (LockGattConnection) GattTransceiver.this;
            verbose("onCharacteristicWrite(\"%s\", %d)", characteristic.getUuid().toString(), status);
            verbose("Characteristic value: %s", ByteCodec.bytesToHex(characteristic.getValue()));

            NotifyHandler handler = (NotifyHandler) connection.dataListener;
            // On success the handler gets the characteristic's current value, which is the data
            // that sendCharacteristic set before writing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (handler != null) {
                    handler.onSendSuccess(characteristic.getUuid().toString(), characteristic.getValue());
                }
            } else if (handler != null) {
                handler.onSendError(characteristic.getUuid().toString(), status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            trace("onDescriptorWrite(\"%s\", %d)", descriptor.getUuid().toString(), status);
            trace("Descriptor value: %s", ByteCodec.bytesToHex(descriptor.getValue()));

            // Notifications stay off after a failed write, so the link is dropped, not made ready.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                GattTransceiver.this.gatt.disconnect();
                return;
            }
            // Success moves on to the next queued descriptor. With one notify descriptor queued,
            // this call finds the queue empty and marks the link ready.
            processDescriptorQueue();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The MTU result is only logged; it changes no state.
            trace("onMtuChanged(%d, %d)", mtu, status);
        }
    };

    /**
     * Adding only queues the descriptor; nothing is written until processDescriptorQueue runs.
     */
    public final void enqueueDescriptor(BluetoothGattDescriptor descriptor) {
        synchronized (descriptorQueue) {
            descriptorQueue.add(descriptor);
        }
    }

    /**
     * Takes one step of the chain per call. It either writes the head descriptor and waits for
     * onDescriptorWrite to call back in, or, when the queue is empty, sets State to 2 and calls
     * onServicesReady. The lock keeps the emptiness check and the poll together, so two callers
     * cannot both take the last entry.
     */
    public final void processDescriptorQueue() {
        // Check if there is more descriptors to be written
        synchronized (descriptorQueue) {
            if (!descriptorQueue.isEmpty()) {
                BluetoothGattDescriptor poll = descriptorQueue.poll();
                // When writeDescriptor returns false no callback follows, so the link is dropped
                // rather than left waiting for onServicesReady.
                boolean result = gatt.writeDescriptor(poll);
                trace("GATT writeDescriptor \"%s\" %s", poll.getUuid().toString(), result);
                if (!result) {
                    gatt.disconnect();
                }
            } else {
                trace("descriptorQueue is empty");
                State = 2;
                onServicesReady();
            }
        }
    }

    /**
     * Called when the descriptor queue drains after discovery, with State already 2, so
     * isConnected is true inside it; it runs while the descriptorQueue lock is held.
     */
    public abstract void onServicesReady();

    /**
     * Logs and returns false for a missing link or an empty UUID before delegating. A true result
     * only means the stack accepted the request, and the outcome arrives later in
     * onCharacteristicWrite or onCharacteristicRead.
     */
    public final boolean sendData(String uuid, byte[] data) {
        if (gatt == null) {
            error("Transceiver is not working!");
            return false;
        }

        if (TextUtils.isEmpty(uuid)) {
            error("Illegal parameter!");
            return false;
        }

        return sendCharacteristic(uuid, data);
    }

    public boolean sendCharacteristic(String uuid, byte[] data) {
        // Only the write characteristic's UUID, compared case-insensitively, is written; any other
        // UUID issues a read instead.
        if (uuid.equalsIgnoreCase("0000ffe9-0000-1000-8000-00805f9b34fb")) {
            if (writeCharacteristic == null) {
                error("\"%s\" was not properly initialized!", uuid);
                return false;
            }

            verbose("Writting %s to \"%s\" ...", ByteCodec.bytesToHex(data), uuid);
            writeCharacteristic.setValue(data);
            boolean result = gatt.writeCharacteristic(writeCharacteristic);
            verbose("Write to \"%s\" %s", uuid, !result ? "failed!" : "success");
            return result;
        } else {
            trace("Checking characteristic \"%s\" ...", uuid);
            BluetoothGattCharacteristic characteristic;
            // Services are searched in discovery order, and the first one holding the UUID is
            // read. UUID.fromString throws IllegalArgumentException for a malformed string.
            for (BluetoothGattService service : gatt.getServices()) {
                characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    boolean result = gatt.readCharacteristic(characteristic);
                    trace("Read from \"%s\" %s", uuid, !result ? "failed!" : "success");
                    return result;
                }
            }

            error("Can't find characteristic \"%s\" in current device!", uuid);
            return false;
        }
    }

    public final void closeGatt() {
        // Local state is reset before the GATT is closed and the callback fires, so the callback
        // already sees isConnected as false.
        this.State = 0;
        LockGattConnection connection = (LockGattConnection) this;
        connection.resetCharacteristic = null;
        connection.customServiceFound = false;
        connection.oadSupported = false;
        connection.dataListener = null;
        descriptorQueue.clear();
        writeCharacteristic = null;
        notifyCharacteristic = null;

        // Any exception during the reflective refresh, including a missing method, leaves
        // refreshed false, and closing goes on regardless.
        boolean refreshed = false;
        try {
            // BluetoothGatt#refresh is hidden, so it is invoked by reflection
            refreshed = (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {}
        trace("Refresh device cache " + (refreshed ? "success" : "failed!"));
        gatt.close();
        gatt = null;
        // The callback is cleared after it fires, so the same callback is not told of a disconnect
        // twice.
        if (connectionCallback != null) {
            ((ConnectionStateCallback) connectionCallback).onDisconnected();
            connectionCallback = null;
        }
        device = null;
    }

    public final boolean isConnected() {
        // Requires both an open handle and finished descriptor setup, so a link that is still
        // discovering services reports false.
        return gatt != null && State == 2;
    }

}
