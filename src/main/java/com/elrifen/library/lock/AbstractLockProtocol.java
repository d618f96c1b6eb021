/*
 * Turns a single Bluetooth lock connection into lock events and cloud reports. heartbeatCallback
 * drives the session. On connect it loads keys and either authenticates or goes straight to
 * onCenterAuthenticated. That method starts a 5-second keep-alive timer, registers report
 * listeners and dispatches the result. On disconnect it stops the timer, clears keys and
 * dispatches finish. The report listeners parse raw frames into KdsLockRecord objects, dispatch
 * them, and for some events post logs or state attributes through ByteCodec.deviceApi. The request
 * overloads check 16-byte payloads, build frames and queue writes on the shared transceiver.
 * RequestCallback and NotifyCallback pair a request with a one-shot notify registration.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.device2.DeviceApi;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.RecordType;
import com.elrifen.library.device.DeviceStoreProxy;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;

/**
 * Base for lock protocols. Both the heartbeat callback and onCenterAuthenticated cast this to
 * BleManager, so every subclass must be a BleManager or those paths throw ClassCastException.
 */
public abstract class AbstractLockProtocol extends LockEventDispatcher {

    /**
     * Connection state, frame handler and write queue all come from this object, so every method
     * here acts on the connection it holds; the field is public and non-final and so can be
     * replaced.
     */
    public LockTaskManager transceiver = LockTaskManager.getInstance();
    /**
     * Holds the session key and the lock key; it is cleared both on connect (before new keys are
     * set) and on disconnect.
     */
    public KeyHolder authenticator = KeyHolder.getInstance();

    /**
     * Adds the task to the transceiver's queue without checking connection state.
     */
    public final void enqueueTask(LockTaskQueue.Task task) {
        transceiver.addTask(task);
    }

    /**
     * Only when the client's State equals 2 is gatt.disconnect() requested, with the gatt left
     * open; in any other state the gatt is closed at once. With no gatt or no device, it only logs
     * an error.
     */
    public final void disconnect() {
        LockGattConnection client = transceiver.bleClient;
        if (client.gatt != null) {
            BluetoothDevice device = client.device;
            if (device != null) {
                client.trace("Disconnecting from the Bluetooth device \"%s\" ...", device.getAddress());
                if (client.State == 2) {
                    client.gatt.disconnect();
                    return;
                }
                client.closeGatt();
                return;
            }
        }
        client.error("Transceiver is not working!");
    }

    /**
     * True only when a device is recorded, its did equals devid and the link reports connected; a
     * null devid gives false.
     */
    public final boolean isConnectedTo(String devid) {
        return (transceiver.device != null &&
                transceiver.device.did.equals(devid) &&
                transceiver.bleClient.isConnected());
    }

    public final boolean isConnected() {
        return (transceiver.device != null && transceiver.bleClient.isConnected());
    }

    /**
     * Connection lifecycle listener; its disconnect branch undoes what onCenterAuthenticated sets
     * up (timer, heartbeat flag), so the next authentication can start a fresh heartbeat.
     */
    public final ConnectionListener heartbeatCallback = new ConnectionListener() {

        @Override
        public void onDisconnected(DeviceInfo identity) {
            // The frame handler holds the listeners added by registerNotify and request, and it is
            // cleared before the finish is dispatched; onCenterAuthenticated registers the report
            // listeners again on the next session.
            transceiver.frameHandler.clear();
            BleManager protocol = (BleManager) AbstractLockProtocol.this;
            // Stops the heartbeat by cancelling and nulling the timer and resetting
            // heartbeatActive. Without the reset, onCenterAuthenticated would skip starting a
            // timer after reconnecting.
            if (!protocol.heartbeatActive) {
                protocol.warn("Heartbeat is inactive, skip!");
            } else {
                Timer timer = protocol.timer;
                if (timer != null) {
                    timer.cancel();
                    protocol.timer = null;
                }
                protocol.trace("Heartbeat stopped!");
                protocol.heartbeatActive = false;
            }
            // Keys from the ended session are dropped before listeners learn that it finished.
            authenticator.clear();
            dispatchFinish(identity);
        }

        @Override
        public void onConnectFailed(DeviceInfo identity, AlfredError error) {
            dispatchError(identity, error);
        }

        @Override
        public void onConnected(final DeviceInfo identity) {
            // password1 always becomes the session key. A non-empty password2 becomes the lock key
            // and triggers authentication. If password2 is null or has length 0, no authentication
            // runs and the session goes straight to onCenterAuthenticated.
            authenticator.clear();
            authenticator.setSessionKey(identity.password1);
            if (identity.password2 != null && identity.password2.length > 0) {
                authenticator.setLockKey(identity.password2);
            } else {
                onCenterAuthenticated(identity);
                return;
            }
            trace("Current device is bounded, need authentication");
            BleManager protocol = (BleManager) AbstractLockProtocol.this;
            // Reads systemId from transceiver.device, so that device must already be set when
            // onConnected fires.
            protocol.authenticate(protocol.transceiver.device.systemId, new AuthCallback(protocol));
        }

        @Override
        public void onConnectedUpdateMode(DeviceInfo identity) {
            dispatchUpdate(identity);
        }

    };

    /**
     * Handles command 5 reports, which are registered only when reportApi is 0. Byte 4 gates the
     * frame, byte 6 picks the event, byte 5 or 7 supplies the type, and the timestamp starts at
     * offset 8.
     */
    public final ResponseListener operationCallback = new ResponseListener() {

        @Override
        public void onSuccess(byte command, byte[] data) {
            AbstractLockProtocol.this.trace("onRecive operation report: %s",
                    ByteCodec.bytesToHex(data));
            // Frames whose byte 4 is anything other than 0x01 are ignored without a log entry.
            if (data[4] != 0x01) return;
            DeviceInfo device = transceiver.device;
            if (device == null) {
                AbstractLockProtocol.this.error("Illegal connected device data!");
                return;
            }
            KdsLockRecord lockRecord = null;
            // Byte 6 values 0x01, 0x02, 0x10 and 0x11 each build a record. Any other value leaves
            // lockRecord null, and that null is still passed to dispatchLockRecord.
            switch (data[6]) {

                case 0x01:
                    lockRecord = new KdsLockRecord();
                    lockRecord.setEventID(RecordType.LOCK_OBLIQUE.toEventID());
                    lockRecord.setTime(LockFrameUtils.readTimestamp(data, 8));
                    break;
                case 0x02:
                    lockRecord = new KdsLockRecord();
                    lockRecord.setEventID(RecordType.UNLOCK_OBLIQUE.toEventID());
                    lockRecord.setType(data[5] & 0xff);
                    lockRecord.setTime(LockFrameUtils.readTimestamp(data, 8));
                    // The type set from data[5] is replaced by 0x67, and the record is posted at
                    // once, when data[5] is 0x08 or 0x67 or data[7] is 0x67. For example, data[5]
                    // = 0x08 gives a posted record of type 0x67 (103).
                    if (data[5] == 0x08 || data[5] == (byte) 0x67 || data[7] == (byte) 0x67) {
                        lockRecord.setType(0x67);
                        DeviceApi api = ByteCodec.deviceApi;
                        api.postLog(device.did, device.deviceId,
                                Collections.singletonList(lockRecord), null);
                    }
                    break;

                case 0x10:
                    lockRecord = new KdsLockRecord();
                    lockRecord.setEventID(RecordType.UNLOCK_OBLIQUE.toEventID());
                    lockRecord.setType(11);
                    lockRecord.setTime(LockFrameUtils.readTimestamp(data, 8));
                    break;
                case 0x11:
                    lockRecord = new KdsLockRecord();
                    lockRecord.setEventID(RecordType.UNLOCK_OBLIQUE.toEventID());
                    lockRecord.setType(10);
                    lockRecord.setTime(LockFrameUtils.readTimestamp(data, 8));
                    break;

            }
            dispatchLockRecord(device.deviceId, lockRecord);
        }

        @Override
        public void onError(byte command, AlfredError error) {
        }

    };

    /**
     * Handles command 7 reports. The timestamp starts at offset 4, bytes 8 to 11 form the alarm
     * code, and byte 12 is the alarm ID. Unlike the other report listeners, it reads
     * transceiver.device without a null guard.
     */
    public final ResponseListener alarmCallback = new ResponseListener() {

        @Override
        public void onSuccess(byte command, byte[] data) {
            AbstractLockProtocol.this.trace("onRecive alarm report: %s",
                    ByteCodec.bytesToHex(data));
            DeviceInfo deviceInfo = transceiver.device;
            long timestamp = LockFrameUtils.readTimestamp(data, 4);
            AbstractLockProtocol.this.trace("# Alarm time: %s (%d)",
                    LockFrameUtils.formatTimestamp(timestamp, "yyyy-MM-dd HH:mm:ss Z",
                            deviceInfo.timeZone),
                    timestamp);
            KdsLockRecord lockRecord;
            int alarmCode;
            byte[] alarmCodeBytes = new byte[4];
            // Copies the four alarm code bytes out, because ByteCodec.bytesToInt takes a whole
            // array.
            System.arraycopy(data, 8, alarmCodeBytes, 0, 4);
            alarmCode = ByteCodec.bytesToInt(alarmCodeBytes);
            AbstractLockProtocol.this.trace("# Alarm code: %s",
                    ByteCodec.toBinaryString(alarmCode));
            byte alarmId = data[12];
            AbstractLockProtocol.this.trace("# Alarm ID: 0x%02X", alarmId);
            lockRecord = new KdsLockRecord();
            // An alarm ID with the ALARM_BASE bit set is the event itself; otherwise the event
            // comes from the alarm code's bits.
            if ((alarmId &
                    (byte) RecordType.ALARM_BASE.toEventID()) ==
                    (byte) RecordType.ALARM_BASE.toEventID()) {
                // The & 0xff keeps the ID unsigned, so a byte read as -112 is stored as 144. Both
                // sides of the test above are cast to byte, so only the low 8 bits of ALARM_BASE
                // take part.
                lockRecord.setEventID(alarmId & 0xff);
            } else lockRecord.setAlarmCode(alarmCode);
            lockRecord.setTime(timestamp);
            dispatchLockRecord(deviceInfo.deviceId, lockRecord);
        }

        @Override
        public void onError(byte command, AlfredError error) {
        }

    };

    /**
     * Handles command 26 reports, which are registered when reportApi is not 0. Nine bytes
     * starting at offset 4 form the record. It is dispatched first, then mirrored into the stored
     * lock's ext flags and reported upstream.
     */
    public final ResponseListener recordCallback = new ResponseListener() {

        @Override
        public void onSuccess(byte command, byte[] data) {
            AbstractLockProtocol.this.trace("# onRecive record report: %s",
                    ByteCodec.bytesToHex(data));
            final DeviceInfo deviceInfo = transceiver.device;
            if (deviceInfo == null) {
                AbstractLockProtocol.this.error("Illegal connected device data!");
                return;
            }
            // The KdsLockRecord constructor receives exactly these 9 bytes, so data must hold at
            // least 13 bytes.
            byte[] bytevalue = new byte[9];
            System.arraycopy(data, 4, bytevalue, 0, 9);
            KdsLockRecord lockRecord = new KdsLockRecord(bytevalue);
            AbstractLockProtocol.this.trace("# Record ID  : 0x%02X",
                    (byte) lockRecord.getEventID());
            AbstractLockProtocol.this.trace("# Record time: %s (%d)",
                    LockFrameUtils.formatTimestamp(lockRecord.getTime(), "yyyy-MM-dd HH:mm:ss Z",
                            deviceInfo.timeZone),
                    lockRecord.getTime());
            dispatchLockRecord(deviceInfo.deviceId, lockRecord);
            KdsLock saveLock = DeviceStoreProxy.getInstance().
                    findKdsLock(deviceInfo.did);
            if (saveLock != null) {
                // Dispatches on the position of the record type within RecordType
                switch (RecordType.valueFrom(lockRecord.getEventID()).ordinal()) {
                    // Ordinals 4 and 5 set insideLock to true and false but report insidelock as 0
                    // and 1, the opposite sense. Safe mode (9/8) and leave mode (6/7) report 1
                    // when set and 0 when cleared. Ordinals not listed change nothing.
                    case 4:
                        saveLock.getExt().setInsideLock(true);
                        reportLockState(saveLock, "insidelock", 0);
                        break;
                    case 5:
                        saveLock.getExt().setInsideLock(false);
                        reportLockState(saveLock, "insidelock", 1);
                        break;
                    case 9:
                        saveLock.getExt().setSafeMode(true);
                        reportLockState(saveLock, "safemode", 1);
                        break;
                    case 8:
                        saveLock.getExt().setSafeMode(false);
                        reportLockState(saveLock, "safemode", 0);
                        break;
                    case 6:
                        saveLock.getExt().setAwayMode(true);
                        reportLockState(saveLock, "leavemode", 1);
                        break;
                    case 7:
                        saveLock.getExt().setAwayMode(false);
                        reportLockState(saveLock, "leavemode", 0);
                        break;
                    case 1:
                        // On ordinal 1, a set inside-lock flag is cleared and reported as
                        // insidelock 1, the same value ordinal 5 sends.
                        if (saveLock.getExt().isInsideLock()) {
                            saveLock.getExt().setInsideLock(false);
                            reportLockState(saveLock, "insidelock", 1);
                        }

                        // 103 equals 0x67, the type operationCallback stamps on records it posts.
                        if (lockRecord.getType() == 103) {
                            // 用户通过本地应用开门时, 向服务器上报开门状态.
                            trace("reporting app unlock operation ...");
                            DeviceApi api = ByteCodec.deviceApi;
                            api.postLog(saveLock.getDid(), saveLock.getDeviceID(),
                                    Collections.singletonList(lockRecord), null);
                        }
                        break;
                }
                // Because of this return, the error below is logged only when no stored lock
                // matches the did.
                return;
            } error("Illegal local device data!");
        }

        @Override
        public void onError(byte command, AlfredError error) {
        }

    };

    /**
     * Picks one of two report formats. For example, reportApi 0 listens for commands 5 and 7,
     * while reportApi 1 (or any nonzero value) listens only for command 26.
     */
    public final void registerNotify(int reportApi) {
        if (reportApi == 0) {
            transceiver.frameHandler.register((byte) 5, operationCallback);
            transceiver.frameHandler.register((byte) 7, alarmCallback);
        } else {
            transceiver.frameHandler.register((byte) 26, recordCallback);
        }
    }

    /**
     * The heartbeatActive check keeps repeated calls from stacking timers. The first KeepAliveTask
     * runs after 5000 ms and then every 5000 ms. Report listeners are registered before
     * dispatchResult, so reports arriving right after the result are not lost.
     */
    public final void onCenterAuthenticated(DeviceInfo identity) {
        BleManager protocol = (BleManager) this;
        if (protocol.heartbeatActive) {
            protocol.warn("Heartbeat is active, skip!");
        } else {
            protocol.timer = new Timer();
            protocol.timer.schedule(new KeepAliveTask(protocol), 5000L, 5000L);
            protocol.trace("Heartbeat started!");
            protocol.heartbeatActive = true;
        }
        registerNotify(identity.reportApi);
        dispatchResult(identity);
    }

    /**
     * Receives the write result. On failure no notify will follow, so the notifyId registered by
     * the five-argument request is removed here. On success the registration is left for
     * NotifyCallback to consume.
     */
    public abstract class RequestCallback implements AlfredCallback {

        public byte notifyId;

        @Override
        public void onSucc(Object o) {
            byte[] value = (byte[]) o;
            traceMessage(AbstractLockProtocol.this, "# RequestCallback onSucc");
            onData(value);
        }

        @Override
        public void onFail(Object o) {
            AlfredError error = (AlfredError) o;
            traceFormatted(AbstractLockProtocol.this, "# RequestCallback onFail(%s)",
                    new Object[]{error.toDescription()});
            onError(error);
            trace("# RequestCallback unregister notify 0x%02X", notifyId);
            transceiver.frameHandler.unregister(notifyId);
        }

        public abstract void onData(byte[] data);

        public abstract void onError(AlfredError error);

    }

    /**
     * A one-shot notify handler. After onData or onError it unregisters its own notifyId and calls
     * transceiver.onWriteFinish with the command it received.
     */
    public abstract class NotifyCallback implements ResponseListener {

        public byte notifyId;

        @Override
        public void onSuccess(byte command, byte[] data) {
            traceNotify(AbstractLockProtocol.this, "# NotifyCallback onRecive(0x%02X, %s)",
                    new Object[]{command, ByteCodec.bytesToHex(data)});
            onData(data);
            trace("# NotifyCallback unregister notify 0x%02X", notifyId);
            transceiver.frameHandler.unregister(notifyId);
            transceiver.onWriteFinish(command);
        }

        @Override
        public void onError(byte command, AlfredError error) {
            traceAbnormal(AbstractLockProtocol.this, "# NotifyCallback onAbnormal(%s)",
                    new Object[]{error.toDescription()});
            onError(error);
            trace("# NotifyCallback unregister notify 0x%02X", notifyId);
            transceiver.frameHandler.unregister(notifyId);
            transceiver.onWriteFinish(command);
        }

        public abstract void onData(byte[] data);

        public abstract void onError(AlfredError error);

    }

    /**
     * Registers the notify listener before queueing the write, so a fast reply finds its handler.
     * notifyCallback must be non-null; requestCallback may be null. An invalid payload still
     * leaves the notify registered, because the check runs afterwards.
     */
    public final void request(byte command, byte[] payload,
                              RequestCallback requestCallback,
                              byte notifyId, NotifyCallback notifyCallback) {
        trace("# Request 0x%02X, register notify 0x%02X", command, notifyId);
        notifyCallback.notifyId = notifyId;
        transceiver.frameHandler.register(notifyId, notifyCallback);
        if (requestCallback != null) requestCallback.notifyId = notifyId;
        this.request(command, payload, requestCallback);
    }

    public final void request(byte command, byte[] payload,
                              int timeout, final AlfredCallback<byte[], AlfredError> callback) {
        // The payload must be exactly 16 bytes. Otherwise the callback fails synchronously with
        // REQUEST_ILLEGAL_PARAMETER and nothing is queued.
        if (payload == null || payload.length != 16) {
            warn("Illegal payload data!");
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        byte[] requestFrame = LockFrameUtils.buildRequestFrame(command, payload);
        transceiver.enqueueWriteTask(command, requestFrame, timeout, new ResultListener() {

            @Override
            public void onSuccess(final byte[] data) {
                // The lock is the anonymous listener itself, so the success and error paths of one
                // request never run the callback at the same time.
                synchronized (this) {
                    if (callback != null) {
                        callback.onSucc(data);
                    }
                }
            }

            @Override
            public void onError(final AlfredError error) {
                synchronized (this) {
                    if (callback != null) {
                        callback.onFail(error);
                    }
                }
            }

        });
    }

    /**
     * Same checks and wrapping as the timeout overload, with the timeout fixed at 5000.
     */
    public final void request(byte command, byte[] payload,
                              final AlfredCallback<byte[], AlfredError> callback) {
        if (payload == null || payload.length != 16) {
            warn("Illegal payload data!");
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        byte[] requestFrame = LockFrameUtils.buildRequestFrame(command, payload);
        transceiver.enqueueWriteTask(command, requestFrame, 5000L, new ResultListener() {

            @Override
            public void onSuccess(final byte[] data) {
                synchronized (this) {
                    if (callback != null) {
                        callback.onSucc(data);
                    }
                }
            }

            @Override
            public void onError(final AlfredError error) {
                synchronized (this) {
                    if (callback != null) {
                        callback.onFail(error);
                    }
                }
            }

        });
    }

    /**
     * Posts a single attribute, for example reportLockState(lock, "safemode", 1) sends
     * {"safemode": 1}. The map from singletonMap always has size 1, so only an empty or null did
     * stops the upload.
     */
    public final void reportLockState(KdsLock lock, String attribute, int value) {
        String did = lock.getDid();
        String deviceId = lock.getDeviceID();
        Map<String, Integer> attributes = Collections.singletonMap(attribute, value);
        // API upload
        if (TextUtils.isEmpty(did) ||
                attributes.size() == 0) return;
        ByteCodec.deviceApi.postInfo(did, deviceId, attributes, null);
    }

    /**
     * These four static helpers all forward to trace on the given protocol; only their call sites
     * differ.
     */
    public static void traceMessage(AbstractLockProtocol lockProtocol, String message) {
        lockProtocol.trace(message);
    }

    public static void traceFormatted(AbstractLockProtocol lockProtocol, String format, Object[] args) {
        lockProtocol.trace(format, args);
    }

    public static void traceNotify(AbstractLockProtocol lockProtocol, String format, Object[] args) {
        lockProtocol.trace(format, args);
    }

    public static void traceAbnormal(AbstractLockProtocol lockProtocol, String format, Object[] args) {
        lockProtocol.trace(format, args);
    }

}
