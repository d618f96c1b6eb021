// Stand-in for the radio side of the maker's Bluetooth LE locks: puts the locks of the stand-in cloud's data file
// (stubs/cloud/cloud.json) on Robolectric's Bluetooth shadows, advertising as BleScanResult reads it and answering the
// app's GATT connection, and hands the cloud's /v1/transparent-cmd frames to the same locks.
package com.elrifen.standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.standin.cloud.CloudStandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Start: {@code StandInLocks.install()} once Robolectric is up (in each test, or in the host runner); it reads
 * the data file, turns Bluetooth on, makes every lock visible to the next scan and intercepts connections to it.
 * State: {@link #find}.
 */
public final class StandInLocks {
    static final UUID WRITE_SERVICE = uuid("ffe5"), WRITE = uuid("ffe9"), NOTIFY_SERVICE = uuid("ffe0"),
            NOTIFY = uuid("ffe4"), CCCD = uuid("2902"), DEVICE_INFORMATION = uuid("180a");
    private static final Map<String, StandInLock> LOCKS = new LinkedHashMap<>();

    private StandInLocks() {
    }

    public static Collection<StandInLock> install() throws IOException {
        return install(CloudStandIn.DATA);
    }

    /**
     * Locks are the data file's "devices" of deviceType 2 with a "lock": deviceId (13-character serial), mac,
     * deviceMode, lockStatus (1 = unlocked) and lock.{systemId, password1, password2, password3 (hex), masterCode,
     * extend.{bluetoothname, modelnum, fwversion, hardversion, softversion, voice, language, battery, autolock,
     * leavemode, powersave, insidelock, reportapi}}; whatever is missing gets a default.
     */
    public static synchronized Collection<StandInLock> install(Path dataFile) throws IOException {
        LOCKS.clear();
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        if (data.has("devices")) {
            for (JsonElement e : data.getAsJsonArray("devices")) {
                JsonObject d = e.getAsJsonObject();
                if (d.has("lock") && "2".equals(text(d, "deviceType", "2")) && !text(d, "mac", "").isEmpty())
                    LOCKS.put(text(d, "deviceId", ""), read(d));
            }
        }
        ((ShadowPackageManager) Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager()))
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (StandInLock lock : LOCKS.values()) {
            BluetoothDevice device = adapter.getRemoteDevice(lock.mac);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(lock.name);
            shadow.setGattConnectionInterceptor(gatt -> new Link(lock, gatt));
            scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement(lock)), -60, 0L));
        }
        CloudStandIn.lockLink = StandInLocks::command;
        return LOCKS.values();
    }

    /** A lock by serial or MAC, or null. */
    public static synchronized StandInLock find(String id) {
        for (StandInLock lock : LOCKS.values())
            if (lock.deviceId.equals(id) || lock.mac.equalsIgnoreCase(id)) return lock;
        return null;
    }

    /** For the cloud's /v1/transparent-cmd: the lock's status for a plain frame (null: no such lock, or an ACK). */
    public static byte[] command(String lockId, byte[] frame) {
        StandInLock lock = find(lockId);
        if (lock == null) return null;
        synchronized (lock) {
            if (lock.handle(frame).isEmpty()) return null;
            byte[] status = new byte[20];
            status[1] = frame[1];
            status[3] = frame[3];
            status[4] = (byte) lock.lastResult;
            return status;
        }
    }

    private static StandInLock read(JsonObject d) {
        JsonObject l = d.getAsJsonObject("lock");
        JsonObject ext = l.has("extend") ? l.getAsJsonObject("extend") : new JsonObject();
        String id = text(d, "deviceId", ""), mac = text(d, "mac", "").toUpperCase(Locale.ROOT);
        String model = text(ext, "modelnum", text(d, "deviceMode", "DB2"));
        byte[] systemId = ByteCodec.hexToBytes(text(l, "systemId", mac.replace(":", "") + "0000"));
        StandInLock lock = new StandInLock(id, mac, text(ext, "bluetoothname", id), model,
                text(ext, "fwversion", "1.0.0"), text(ext, "hardversion", "1.0"), text(ext, "softversion", "1.0.0"),
                systemId, hex(l, "password1"), hex(l, "password2"), hex(l, "password3"), text(l, "masterCode", "12345678"));
        if (lock.keys.secondaryKey == null) lock.keys.secondaryKey = new byte[]{systemId[7], systemId[6], 0x5A, (byte) 0xA5};
        lock.locked = !"1".equals(text(d, "lockStatus", "0"));
        lock.voice = Integer.parseInt(text(ext, "voice", "1"));
        lock.language = text(ext, "language", "en");
        lock.battery = Integer.parseInt(text(ext, "battery", "80"));
        lock.autoLock = !"0".equals(text(ext, "autolock", "0"));
        lock.awayMode = "1".equals(text(ext, "leavemode", "0"));
        lock.powerSave = "1".equals(text(ext, "powersave", "0"));
        lock.insideLock = "0".equals(text(ext, "insidelock", "1"));
        lock.reportApi = Integer.parseInt(text(ext, "reportapi", "0"));
        return lock;
    }

    /** 02 01 06 | 13 FF F3 06 | sequence, platform (0x20 TI), model | serial (13 ASCII bytes). */
    static byte[] advertisement(StandInLock lock) {
        byte[] adv = {2, 1, 6, 0x13, (byte) 0xFF, (byte) 0xF3, 0x06, 0x01, 0x20, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] sn = lock.deviceId.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, adv, 10, Math.min(sn.length, 13));
        return adv;
    }

    private static String text(JsonObject o, String name, String fallback) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty() ? fallback : e.getAsString();
    }

    private static byte[] hex(JsonObject o, String name) {
        String s = text(o, name, "");
        return s.isEmpty() ? null : ByteCodec.hexToBytes(s);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * One GATT connection of the app to a lock: the lock's services put on the gatt, the app's callback wrapped so
     * that every frame written to ffe9 is answered on ffe4, and the connection reported once connectGatt has
     * returned. Like a device, it calls the app back later on the main looper, never inside the app's own call.
     */
    static final class Link extends BluetoothGattCallback {
        private final StandInLock lock;
        private final BluetoothGattCallback app;
        private final Handler radio = new Handler(Looper.getMainLooper());

        Link(StandInLock lock, BluetoothGatt gatt) {
            this.lock = lock;
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService write = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            write.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattService notify = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic changes = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            changes.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            notify.addCharacteristic(changes);
            BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            info.addCharacteristic(readable("2a23", lock.systemId));
            info.addCharacteristic(readable("2a24", lock.model.getBytes(StandardCharsets.US_ASCII)));
            info.addCharacteristic(readable("2a26", lock.firmware.getBytes(StandardCharsets.US_ASCII)));
            info.addCharacteristic(readable("2a27", lock.hardware.getBytes(StandardCharsets.US_ASCII)));
            info.addCharacteristic(readable("2a28", lock.software.getBytes(StandardCharsets.US_ASCII)));
            shadow.addDiscoverableService(write);
            shadow.addDiscoverableService(notify);
            shadow.addDiscoverableService(info);
            shadow.allowCharacteristicNotification(changes);
            radio.post(() -> {
                if (!shadow.isClosed()) shadow.notifyConnection(lock.mac);
            });
        }

        private static BluetoothGattCharacteristic readable(String short16, byte[] value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(short16),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(value);
            return c;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            lock.connected(newState == BluetoothProfile.STATE_CONNECTED);
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (!WRITE.equals(characteristic.getUuid())) return;
            for (byte[] reply : lock.answer(frame, true)) {
                // a characteristic of its own for each notification, so that no two share a value
                BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(NOTIFY,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                changed.setValue(reply);
                radio.post(() -> app.onCharacteristicChanged(gatt, changed, reply));
            }
        }
    }
}
