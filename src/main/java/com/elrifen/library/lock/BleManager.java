/*
 * Builds the commands a Bluetooth door lock understands and hands them to the inherited request
 * calls; one shared manager is created lazily. Lock commands are zero-filled 16-byte payloads
 * whose first bytes hold an opcode, a type or id, and parameters. Simple commands report through
 * the write callback. Queries pair a write with a listener for a notify code, so the caller's
 * onSucc receives the notify payload. connectLock binds the transceiver to the lock's DeviceInfo
 * and opens the GATT link. Listeners registered directly on transceiver.frameHandler remain until
 * they are unregistered.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;
import java.util.Timer;

public final class BleManager extends AbstractLockProtocol {

    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully constructed manager to
     * other threads.
     */
    public static volatile BleManager instance;
    public Timer timer;

    public byte[] status = {-1};
    public boolean heartbeatActive;

    /**
     * Undoes checkLockSchedule's setup. It drops the listeners for both schedule answers, 0x0C
     * weekly and 0x0F period, and marks the 0x0C write finished.
     */
    public static void cancelWrites(BleManager bleManager) {
        bleManager.transceiver.frameHandler.unregister((byte) 0xc);
        bleManager.transceiver.frameHandler.unregister((byte) 0xf);
        bleManager.transceiver.onWriteFinish((byte) 0xc);
    }

    /**
     * The unsynchronized test skips locking once the manager exists. The second test inside the
     * lock stops two threads that both saw null from each creating a manager.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Binds the lock to the transceiver and opens the GATT link; link events reach
     * heartbeatCallback, frames from the lock reach the transceiver.
     */
    public final void connectLock(DeviceInfo info) {
        debug("Connecting to the Bluetooth device \"%s\" ...", info.mac);
        transceiver.device = info;
        transceiver.failListener = heartbeatCallback;
        LockGattConnection bleClient = transceiver.bleClient;
        // getRemoteDevice takes the MAC string from DeviceInfo, and Android throws
        // IllegalArgumentException if it is not a valid Bluetooth address.
        bleClient.device = AlfredInitializer.getInstance().bluetoothAdapter.getRemoteDevice(info.mac);
        bleClient.connectionCallback = transceiver.connectionCallback;
        bleClient.dataListener = transceiver.notifyCallback;
        // autoConnect is false, so Android makes a direct connection attempt instead of waiting in
        // the background; the returned BluetoothGatt is stored on the client.
        bleClient.gatt = bleClient.device.connectGatt(AlfredInitializer.getInstance().context, false, bleClient.gattCallback);
    }

    /**
     * Layout: byte 0 code, 1 type, 2 id, 3 param length, then the params from byte 4. For example,
     * addCode(type 1, id 5, "1234") gives 01 01 05 04 31 32 33 34 followed by eight zeros. More
     * than 12 params overflow the buffer and make arraycopy throw. Null params leave the length
     * byte 0. A timeout of zero or less picks the request overload without a timeout; both paths
     * send under command 3.
     */
    public final void sendCommand(byte code, byte type, byte id, byte[] params, int timeout, AlfredCallback<byte[], AlfredError> callback) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = code;
        bytes[1] = type;
        bytes[2] = id;
        if (params != null) {
            bytes[3] = (byte) params.length;
            System.arraycopy(params, 0, bytes, 4, params.length);
        }
        if (timeout > 0) {
            request((byte) 3, bytes, timeout, callback);
        } else {
            request((byte) 3, bytes, callback);
        }
    }

    /**
     * Same layout as the timed overload, but sent under command 2 and never with a timeout.
     */
    public final void sendCommand(byte code, byte type, byte id, byte[] params, AlfredCallback<byte[], AlfredError> callback) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = code;
        bytes[1] = type;
        bytes[2] = id;
        if (params != null) {
            bytes[3] = (byte) params.length;
            System.arraycopy(params, 0, bytes, 4, params.length);
        }
        request((byte) 2, bytes, callback);
    }

    /**
     * The schedule type picks the opcode: weekly slots are deleted with 13, period slots with 16.
     * The params carry the slot id, then the code type. Any other type is rejected with
     * REQUEST_ILLEGAL_PARAMETER, and nothing is sent.
     */
    public void deleteSchedule(int scheduleType, int id, int type, AlfredCallback<byte[], AlfredError> callback) {
        debug("Delete lock schedule {scheduleType: 0x%02X, id: %d, codeType: %d} ...", scheduleType, id, type);
        byte code;
        byte[] params = new byte[16];
        params[0] = (byte) id;
        params[1] = (byte) type;
        if (scheduleType == Schedule.TYPE_WEEKLY) {
            code = 13;
        } else if (scheduleType == Schedule.TYPE_PERIOD) {
            code = 16;
        } else {
            // When callback is null, the rejection is silent.
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        request(code, params, callback);
    }

    public void deleteCode(int type, int id, AlfredCallback<byte[], AlfredError> callback) {
        debug("Delete lock code (type " + type + ", userID " + id + ") ...");
        // No params, so the length byte stays 0; the timeout of -1 selects the untimed request
        // under command 3.
        sendCommand((byte) 3, (byte) type, (byte) id, null, -1, callback);
    }

    public void addCode(int type, int id, String code, int timeout, AlfredCallback<byte[], AlfredError> callback) {
        debug("Add lock code (userID %d, codes \"%s\", timeout %d) ...", id, "******", timeout);
        // An empty or null code sends no params and leaves the length byte 0. getBytes uses the
        // platform charset, UTF-8 on Android, so each digit is one byte.
        sendCommand((byte) 1, (byte) type, (byte) id, TextUtils.isEmpty(code) ? null : code.getBytes(), timeout, callback);
    }

    /**
     * Writes command 0x17 with the parameter id in byte 0 and waits for notify 0x17. Errors from
     * either the write or the notify reach onFail; only the notify delivers data to onSucc.
     */
    public void checkParameter(int parameterId, final AlfredCallback<byte[], AlfredError> callback) {
        debug("Checking lock parameter %d infomartion ...", parameterId);
        final byte[] params = new byte[16];
        Arrays.fill(params, (byte) 0);
        params[0] = (byte) parameterId;
        request((byte) 0x17, params, new RequestCallback() {
            @Override
            public void onError(AlfredError errorMsg) {
                if (callback != null) {
                    callback.onFail(errorMsg);
                }
            }

            // Empty: the value comes from the notify listener below, so a bare write
            // acknowledgement produces no callback.
            @Override
            public void onData(byte[] data) {
            }
        }, (byte) 0x17, new NotifyCallback() {
            @Override
            public void onError(AlfredError errorMsg) {
                if (callback != null) {
                    callback.onFail(errorMsg);
                }
            }

            @Override
            public void onData(byte[] data) {
                if (callback != null) {
                    callback.onSucc(data);
                }
            }
        });
    }

    /**
     * Sent as sized sub-command 3 with the first 4 bytes that timestampToBytes produces from the
     * seconds; a shorter result makes arraycopy throw.
     */
    public void setTime(long seconds, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set time seconds " + seconds);
        byte[] params = new byte[4];
        Arrays.fill(params, (byte) 0);
        System.arraycopy(LockFrameUtils.timestampToBytes(seconds), 0, params, 0, 4);
        sendSized((byte) 3, params, callback);
    }

    /**
     * Same write-then-notify pattern as checkParameter, with command and notify 0x12 and byte 0
     * set to 1.
     */
    public void getBaseInfo(final AlfredCallback<byte[], AlfredError> callback) {
        debug("Checking lock base infomartion ...");
        byte[] params = new byte[16];
        Arrays.fill(params, (byte) 0);
        params[0] = 1;
        request((byte) 0x12, params, new RequestCallback() {
            @Override
            public void onError(AlfredError errorMsg) {
                if (callback != null) {
                    callback.onFail(errorMsg);
                }
            }

            @Override
            public void onData(byte[] data) {
            }
        }, (byte) 0x12, new NotifyCallback() {
            @Override
            public void onError(AlfredError errorMsg) {
                if (callback != null) {
                    callback.onFail(errorMsg);
                }
            }

            @Override
            public void onData(byte[] data) {
                if (callback != null) {
                    callback.onSucc(data);
                }
            }
        });
    }

    /**
     * Weekly schedules are sent as opcode 11. The layout is key type, key id, weekday mask, then
     * start and end as hour and minute bytes. For example, start "08:30" and end "18:05" put 08 1E
     * 12 05 in bytes 4 to 7. Period schedules are sent as opcode 14, with two timestamps shifted
     * from UTC into the schedule's zone. Any other schedule type fails with
     * REQUEST_ILLEGAL_PARAMETER.
     */
    public void setSchedule(Schedule schedule, int type, int keyType, int keyId, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set lock schedule {%d, %s}, key {type: 0x%02X, id: %d} ...", type, schedule.getScheduleString(), keyType, keyId);
        long offset;
        byte[] params = new byte[16];
        // Byte 0 is the type argument in both layouts.
        params[0] = (byte) type;
        byte code;
        if (schedule.getType() == Schedule.TYPE_WEEKLY) {
            code = 11;
            params[1] = (byte) keyType;
            params[2] = (byte) keyId;
            params[3] = (byte) schedule.getWeekdaysMask();
            String[] start = schedule.getStart().split(":");
            // Byte.parseByte throws NumberFormatException for a non-numeric field or a value above
            // 127. A time without a colon throws ArrayIndexOutOfBoundsException at index 1.
            params[4] = Byte.parseByte(start[0]);
            params[5] = Byte.parseByte(start[1]);
            start = schedule.getEnd().split(":");
            params[6] = Byte.parseByte(start[0]);
            params[7] = Byte.parseByte(start[1]);
        } else if (schedule.getType() == Schedule.TYPE_PERIOD) {
            code = 14;
            // The order is reversed from the weekly layout: key id goes in byte 1 and key type in
            // byte 2.
            params[1] = (byte) keyId;
            params[2] = (byte) keyType;
            // getRawOffset ignores daylight saving, so a UTC+8 zone adds 28800 seconds all year;
            // integer division by 1000 turns milliseconds into seconds.
            offset = schedule.getTimeZone().getRawOffset() / 1000;
            trace("# Lock TimeZone offset seconds: " + offset);
            // Start and end hold UTC epoch seconds as strings; Long.parseLong throws
            // NumberFormatException on anything else.
            long startSeconds = Long.parseLong(schedule.getStart());
            trace("# Start time: %d (UTC time: %d)", startSeconds + offset, startSeconds);
            byte[] timeStamp = LockFrameUtils.timestampToBytes(startSeconds + offset);
            System.arraycopy(timeStamp, 0, params, 3, timeStamp.length);
            long endSeconds = Long.parseLong(schedule.getEnd());
            trace("# End time: %d (UTC time: %d)", endSeconds + offset, endSeconds);
            byte[] endStamp = LockFrameUtils.timestampToBytes(endSeconds + offset);
            // The end stamp follows the start at offset 3 plus the start's length. With 4-byte
            // stamps, bytes 3 to 6 hold the start and bytes 7 to 10 hold the end.
            System.arraycopy(endStamp, 0, params, timeStamp.length + 3, endStamp.length);
        } else {
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        request(code, params, callback);
    }

    public void openWithPin(String pin, AlfredCallback<byte[], AlfredError> callback) {
        debug("Opening lock with PIN-Codes %s ...", "******");
        // Untimed command 2 with type 1, id 0 and the PIN bytes as params. A null pin throws, and
        // more than 12 bytes overflow the payload.
        sendCommand((byte) 0, (byte) 1, (byte) 0, pin.getBytes(), callback);
    }

    public void setPowerSave(boolean on, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set power save mode " + on);
        // Sized sub-command 7 with one param byte: 1 for on, 0 for off.
        sendSized((byte) 7, new byte[]{(byte) (on ? 1 : 0)}, callback);
    }

    /**
     * Writes command 0x01 with the session key at the start of the payload, then waits for notify
     * 0x08. A session key longer than 16 bytes makes arraycopy throw.
     */
    public void authenticate(byte[] mSessionKey, final AlfredCallback<byte[], AlfredError> callback) {
        debug("Authentication request ...");
        byte[] params = new byte[16];
        Arrays.fill(params, (byte) 0);
        System.arraycopy(mSessionKey, 0, params, 0, mSessionKey.length);
        request((byte) 0x01, params, new RequestCallback() {
            @Override
            public void onError(AlfredError errorMsg) {
                if (callback != null) {
                    callback.onFail(errorMsg);
                }
            }

            @Override
            public void onData(byte[] data) {
            }
        }, (byte) 0x08, new NotifyCallback() {
            @Override
            public void onError(AlfredError errorMsg) {
                if (callback != null) {
                    callback.onFail(errorMsg);
                }
            }

            @Override
            public void onData(byte[] data) {
                boolean succ;
                byte[] buffer = new byte[16];
                // The encrypted block sits in bytes 4 to 19 of the 20-byte frame.
                // ResponseDispatcher forwards 0x08 frames without decrypting them, so the block is
                // decrypted here. A shorter frame makes arraycopy throw.
                System.arraycopy(data, 4, buffer, 0, 16);
                KeyHolder keyHolder = authenticator;
                succ = true;
                byte[] decrypted;
                // Decryption needs both keys; if either is missing, the caller gets
                // RESPONSE_ILLEGAL_FORMAT.
                if (keyHolder.sessionKey == null || keyHolder.lockKey == null) {
                    succ = false;
                } else {
                    decrypted = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        decrypted[i] = 0;
                    }
                    // The key is the session key followed by the lock key, zero-padded to 16
                    // bytes. An 8-byte session key and an 8-byte lock key fill it exactly; a
                    // combined length above 16 throws.
                    System.arraycopy(keyHolder.sessionKey, 0, decrypted, 0, keyHolder.sessionKey.length);
                    System.arraycopy(keyHolder.lockKey, 0, decrypted, keyHolder.sessionKey.length, keyHolder.lockKey.length);
                    // A null result means decryption failed, and it is reported as
                    // RESPONSE_ILLEGAL_FORMAT.
                    decrypted = LockFrameUtils.decryptBytes(buffer, decrypted);
                    if (decrypted != null) {
                        keyHolder.secondaryKey = new byte[4];
                        // Plaintext bytes 1 to 4 become the secondary key on the shared
                        // authenticator; onSucc later receives this same array.
                        System.arraycopy(decrypted, 1, keyHolder.secondaryKey, 0, 4);
                        ByteCodec.bytesToHex(keyHolder.secondaryKey);

                    } else {
                        succ = false;
                    }
                }
                if (succ) {
                    if (callback != null) {
                        callback.onSucc(authenticator.secondaryKey);
                    }
                } else if (callback != null) {
                    callback.onFail(AlfredError.RESPONSE_ILLEGAL_FORMAT);
                }
            }
        });
    }

    /**
     * Wraps a sub-command in command 0x06: byte 0 is the sub-command, byte 1 the param count, then
     * the params. For example, setPowerSave(true) sends 07 01 01 and thirteen zeros. At most 14
     * params fit.
     */
    public final void sendSized(byte cmd, byte[] params, AlfredCallback<byte[], AlfredError> callback) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = cmd;
        bytes[1] = (byte) params.length;
        System.arraycopy(params, 0, bytes, 2, params.length);
        request((byte) 0x06, bytes, callback);
    }

    /**
     * Command 9 carries key type, key id and role in bytes 0 to 2; role is last on the wire
     * although it is the first argument.
     */
    public void setUser(int role, int type, int id, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set lock user {type: 0x%02X}, key {type: 0x%02X, id: %d} ...", role, type, id);
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) type;
        bytes[1] = (byte) id;
        bytes[2] = (byte) role;
        request((byte) 9, bytes, callback);
    }

    /**
     * Reads a GATT characteristic by UUID as a READ task on the transceiver's queue instead of
     * sending a lock command. An empty or null UUID fails at once with REQUEST_ILLEGAL_PARAMETER.
     */
    public void readCharacteristic(String uuid, AlfredCallback<byte[], AlfredError> callback) {
        if (TextUtils.isEmpty(uuid)) {
            warn("Illegal UUID!");
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        LockTaskManager taskManager = transceiver;
        SyncCallbackAdapter toNotifyListener = new SyncCallbackAdapter(this, callback);
        taskManager.verbose("Adding READ-Task for %s", uuid);
        taskManager.addTask(taskManager.new Task(0, uuid, toNotifyListener));
    }

    /**
     * The lock answers on notify 0x11 with the key bitmap of the given code type.
     */
    public void checkLockCodes(byte type, AlfredCallback callback) {
        debug("Checking lock codes of type %d ...", type);
        byte[] params = new byte[16];
        params[0] = type;
        // The caller's callback is wrapped twice: once for the 0x11 write and once for the 0x11
        // notify.
        request((byte) 0x11, params, new ErrorOnlyCallback(this, callback), (byte) 0x11, new FullCallback(this, callback));
    }

    /**
     * The lock answers with one notify 0x1C per key, so the listener stays registered until
     * stopCheckingLockCodes; the end of the list comes as an error.
     */
    public void startCheckingLockCodes(byte type, int start, int end, int count, AlfredCallback callback) {
        debug("Checking lock codes of type %d from %d, %d entries ...", type, start, count);
        byte[] params = new byte[16];
        params[0] = type;
        // start, end and count are each cut to one byte, so values above 255 wrap; for example,
        // 300 is sent as 44.
        params[1] = (byte) start;
        params[2] = (byte) end;
        params[3] = (byte) count;
        // Registered before the write, so a reply arriving right after the write already has a
        // listener.
        transceiver.frameHandler.register((byte) 0x1C, new ResponseAdapter(this, callback));
        // This write uses a timeout of 20000; the other queries here use the untimed request.
        request((byte) 0x1C, params, 20000, new ErrorOnlyCallback(this, callback));
    }

    /**
     * Frees the 0x1C listener that startCheckingLockCodes registered and marks its write finished.
     */
    public void stopCheckingLockCodes() {
        transceiver.frameHandler.unregister((byte) 0x1C);
        transceiver.onWriteFinish((byte) 0x1C);
    }

    /**
     * The lock answers a schedule slot on notify 0x0C (weekly) or 0x0F (period); cancelWrites
     * releases both after either answer.
     */
    public void checkLockSchedule(int slot, AlfredCallback<byte[], AlfredError> weeklyCallback, AlfredCallback<byte[], AlfredError> periodCallback) {
        debug("Checking lock schedule %d ...", slot);
        byte[] params = new byte[16];
        params[0] = (byte) slot;
        transceiver.frameHandler.register((byte) 0x0C, new ResponseForwarder(this, weeklyCallback));
        transceiver.frameHandler.register((byte) 0x0F, new ByteResponseForwarder(this, periodCallback));
        // Write errors go only to the weekly callback; the period callback hears only a 0x0F
        // answer.
        request((byte) 0x0C, params, new ForwardingCallback(this, weeklyCallback));
    }

    public void getLockUserKey(int type, int index, AlfredCallback callback) {
        debug("Checking lock user {type: 0x%02X, id: %d} ...", type, index);
        byte[] params = new byte[16];
        params[0] = (byte) type;
        params[1] = (byte) index;
        // Same pattern as checkLockCodes with command and notify 0x0A, key type in byte 0 and
        // index in byte 1.
        request((byte) 0x0A, params, new ErrorOnlyCallback(this, callback), (byte) 0x0A, new FullCallback(this, callback));
    }
}
