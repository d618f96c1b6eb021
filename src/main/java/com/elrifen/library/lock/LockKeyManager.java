/*
 * Keeps a local, sorted list of a connected lock's keys and their schedules in step with the lock,
 * and runs each lock request as a VarargsTask field whose connection callback carries the next
 * step. Most tasks that talk to the lock first run validateToken, then call connectionManager, and
 * the callback posts a follow-up task, often 500 ms later, or ends in fail. A key sync runs
 * checkKeysTask to snapshot oldKeys, syncKeysTask to derive increased and decreased keys and merge
 * them into keys, then syncKeySchedules and notifyKeyCodes, which finish the request. Behaviour
 * splits on whether deviceName is an ML2 model: ML2 reuses the key index as schedule ID and takes
 * inquired keys wholesale, while other models track schedule slots in keySchedules.
 */
package com.elrifen.library.lock;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.device.LockRecordInquiry;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.VerifyLevel;
import com.elrifen.library.socket.BitArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * An key/schedule manager for connected lock.
 * 
 * <ul>
 * <li>可連帶 locker 的 key/schedule 管理</li>
 * <li>Start from {@link TokenConnection}</li>
 * <li>Synchronized AlfredLockInfo and AlfredLockCodes</li>
 * <ul>
 */
public abstract class LockKeyManager extends TokenConnection {
    /**
     * Connect to target locker
     */
    public final VarargsTask<Void> connectTask = new ConnectTask(this);

    public LockKeyManager(String accessToken, String deviceAddress, TimeZone timezone, String tokenCode, VerifyLevel verifyMode, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyListener) {
        super(accessToken, deviceAddress, timezone, tokenCode, verifyMode, connectCallback, notifyListener);
    }

    /**
     * Only an always-type schedule needs a new ID. ML2 models use the key index; others scan the
     * slots from pickLockKeySchedules for the first null, so with slots 0 and 1 held the result is
     * 2, and with every slot held it is -1. Any other type returns the ID of the key's current
     * schedule unchanged.
     */
    public static int findFreeScheduleId(LockKeyManager manager, KdsLockKey key) {
        Schedule schedule = key.getSchedule(manager.timeZone);
        if (schedule.getType() == Schedule.TYPE_ALWAYS) {
            if (AlfredLockModel.isDeviceML2(manager.deviceName)) {
                /// <li>V2: reuse the key index as schedule ID
                return key.getIndex();
            }

            Schedule[] schedules = manager.pickLockKeySchedules();
            for (int i = 0; i < schedules.length; i++) {
                if (schedules[i] == null) {
                    manager.trace("We found an idel schedule ID " + i);
                    return i;
                }
            }
            /// <li>V1: no idle schedule ID left
            return -1;
        } else {
            /// <li>other types keep the ID of the Schedule object

            return schedule.getId();
        }
    }

    /**
     * After the token check, passes its single Boolean argument on to BaseInfoCallback; notify[0]
     * must be present and non-null, or unboxing throws.
     */
    public final VarargsTask<Boolean> checkConnectedTask = new BaseInfoTask() {
        @Override
        public void execute(Boolean... notify) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }
            boolean later = notify[0].booleanValue();
            connectionManager.getBaseInfo(new BaseInfoCallback(this, later));
        }
    };

    /**
     * Runs no token check; sends the parameter query -125 directly, with the Boolean argument
     * passed through to ParameterInfoCallback.
     */
    public final VarargsTask<Boolean> openLockTask = new ParameterInfoTask() {
        @Override
        public void execute(Boolean... notify) {
            boolean later = notify[0].booleanValue();
            connectionManager.checkParameter(-125, new ParameterInfoCallback(this, later));
        }
    };

    /**
     * Each of the five read tasks from here on reads one fixed characteristic UUID and hands the
     * value to its own setup callback, which holds the task; none of them runs validateToken.
     */
    public final VarargsTask<Void> readLockKeysTask = new SetupSystemIdStep() {
        @Override
        public void execute(Void... params) {
            // 1. read lock information:system id
            connectionManager.readCharacteristic("00002a23-0000-1000-8000-00805f9b34fb", new SystemIdSetupCallback(this));
        }
    };

    public final VarargsTask<Void> readKeyOneTask = new SetupModelNumberStep() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a24-0000-1000-8000-00805f9b34fb", new ModelNumberSetupCallback(this));
        }

    };

    public final VarargsTask<Void> readKeyTwoTask = new SetupFirmwareRevStep() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a26-0000-1000-8000-00805f9b34fb", new FirmwareRevSetupCallback(this));
        }

    };

    public final VarargsTask<Void> readKeyThreeTask = new SetupHardwareRevStep() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a27-0000-1000-8000-00805f9b34fb", new HardwareRevSetupCallback(this));
        }

    };

    public final VarargsTask<Void> readKeyFourTask = new SetupSoftwareRevStep() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a28-0000-1000-8000-00805f9b34fb", new SoftwareRevSetupCallback(this));
        }

    };

    /**
     * After the token check, fetches records through a LockRecordInquiry configured with false,
     * the device name and the time zone; ItemListCallback receives them.
     */
    public final VarargsTask<Void> connectCheckTask = new ItemHandler() {

        @Override
        public void execute(Void... args) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }
            LockRecordInquiry.configure(false, deviceName, timeZone).fetchRecords(new ItemListCallback(this));
        }

    };

    /**
     * Maps the operation to the command's first byte: UNLOCK sends 0 and answers through
     * OpenLockSecondCallback, while any other value, including null, sends 1 with
     * CloseLockRetryCallback.
     */
    public final VarargsTask<AlfredLock.Operation> operateLockTask = new StepHandler() {
        @Override
        public void execute(AlfredLock.Operation... operations) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }

            AlfredCallback responseCallback;
            int lockAction;
            if (operations[0] == AlfredLock.Operation.UNLOCK) {
                responseCallback = new OpenLockSecondCallback(this);
                connectionManager.debug("Opening lock ...");
                lockAction = 0;
            } else {
                responseCallback = new CloseLockRetryCallback(this);
                connectionManager.debug("Closing lock ...");
                lockAction = 1;
            }
            connectionManager.sendCommand((byte) lockAction, (byte) 0x04, (byte) 0,
                    null, responseCallback);
        }
    };

    /**
     * Only the first string is sent as the PIN; further arguments are ignored.
     */
    public final VarargsTask<String> setPinTask = new ThirdStepHandler() {
        @Override
        public void execute(String... pins) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }

            connectionManager.openWithPin(pins[0], new OpenLockThirdCallback(this));
        }
    };

    /**
     * Expects four strings, code type, data, key number and PIN; the first three go through
     * Integer.parseInt, so a non-numeric value throws NumberFormatException out of execute. The
     * whole argument array goes on to ReplayTaskCallback.
     */
    public final VarargsTask<String> addKeyTask = new ReplayHolder() {
        @Override
        public void execute(String... args) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }

            int type = Integer.parseInt(args[0]);
            int data = Integer.parseInt(args[1]);
            int number = Integer.parseInt(args[2]);

            String pinCode = args[3];

            connectionManager.addCode(type, number, pinCode, data, new ReplayTaskCallback(this, args));
        }
    };

    /**
     * Records a key the lock accepted, reading the type from args[0] and the index from args[2],
     * the same positions addKeyTask uses for type and number. The key is added without a check for
     * an existing equal key, then the list is re-sorted and the request finishes.
     */
    public final VarargsTask<String> addKeyDoneTask = new VarargsTask<String>() {
        @Override
        public void execute(String... args) {
            int type = Integer.parseInt(args[0]);
            int index = Integer.parseInt(args[2]);

            {
                KdsLockKey newKey = new KdsLockKey();
                newKey.setIndex(index);
                newKey.setType(KdsLockKey.getSourceType(type));
                keys.add(newKey);
            }

            sortKeys();
            finish();
        }
    };

    /**
     * Expects two Integers, native type and key id; the key is looked up locally by its source
     * type, and a key missing from keys fails as REQUEST_FAILED without contacting the lock. ML2
     * models, and other models whose key has a schedule ID below zero, go straight to
     * addScheduleTask; otherwise the key's schedule is deleted first and addScheduleTask follows
     * 500 ms after success.
     */
    public final VarargsTask<Object> deleteKeyTask = new VarargsTask<Object>() {

        @Override
        public void execute(Object... args) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }

            int nativeType = (Integer) args[0];
            int nativeId = (Integer) args[1];
            final KdsLockKey lockKey = pickUpKey(KdsLockKey.getSourceType(nativeType), nativeId);
            if (lockKey == null) {
                error("Not found Key{%s, %d}!!!", nativeType, nativeId);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }

            if (AlfredLockModel.isDeviceML2(deviceName)) {
                postTask(addScheduleTask, lockKey);
            } else {
                if (lockKey.getScheduleID() < 0) {
                    postTask(addScheduleTask, lockKey);
                } else {
                    trace("# %s has a shcedule, try to delete first ...", lockKey.printName());
                    connectionManager.deleteSchedule(lockKey.getScheduleType(), lockKey.getScheduleID(), KdsLockKey.getCodeType(lockKey.getType()), new AlfredCallback() {
                        @Override
                        public void onSucc(Object result) {
                            trace("doDelSchedule success");
                            postTask(500L, addScheduleTask, lockKey);
                        }

                        @Override
                        public void onFail(Object result) {
                            // onFail casts its argument to AlfredError; any other type throws
                            // ClassCastException inside the callback.
                            AlfredError reason = (AlfredError) result;
                            warn("doDelSchedule failed!(%s)", reason.toDescription());
                            fail(reason);
                        }
                    });
                }
            }
        }
    };

    /// <li>remove the key from the lock
    public final VarargsTask<KdsLockKey> addScheduleTask = new RemoveKeyStep() {

        @Override
        public void execute(final KdsLockKey... keys) {
            // Only the first argument is used; the lock code type is converted back from the key's
            // local type with getCodeType, and DeleteKeyCallback receives both the task and the
            // key.
            KdsLockKey lockKey = keys[0];
            connectionManager.deleteCode(KdsLockKey.getCodeType(lockKey.getType()), lockKey.getIndex(), new DeleteKeyCallback(this, lockKey));
        }
    };

    /**
     * Removes the first local key equal to the argument by KdsLockKey.equals and stops there, so
     * with duplicates only one goes; it finishes even when nothing matched.
     */
    public final VarargsTask<KdsLockKey> removeKeyTask = new VarargsTask<KdsLockKey>() {

        @Override
        public void execute(final KdsLockKey... keys) {
            KdsLockKey lockKey = keys[0];
            Iterator<KdsLockKey> iterator = LockKeyManager.this.keys.iterator();
            while (iterator.hasNext()) {
                KdsLockKey key = iterator.next();
                if (key.equals(lockKey)) {
                    iterator.remove();
                    break;
                }
            }
            finish();
        }
    };

    /**
     * Same lookup and failure rule as deleteKeyTask, but it deletes the key's schedule whatever
     * its ID, and on success posts clearKeyScheduleTask 500 ms later.
     */
    public final VarargsTask<Object> deleteKeyScheduleTask = new VarargsTask<Object>() {

        @Override
        public void execute(Object... args) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }

            int nativeType = (Integer) args[0];
            int nativeId = (Integer) args[1];
            final KdsLockKey lockKey = pickUpKey(KdsLockKey.getSourceType(nativeType), nativeId);
            if (lockKey == null) {
                error("Not found Key{%s, %d}!!!", nativeType, nativeId);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }

            connectionManager.deleteSchedule(lockKey.getScheduleType(), lockKey.getScheduleID(), KdsLockKey.getCodeType(lockKey.getType()), new AlfredCallback() {
                @Override
                public void onSucc(Object result) {
                    /* clear key schedule */
                    postTask(500L, clearKeyScheduleTask, lockKey);
                }

                @Override
                public void onFail(Object result) {
                    AlfredError reason = (AlfredError) result;
                    fail(reason);
                }
            });
        }
    };

    /**
     * Calls setUser with 0 for the key's code type and index; writeScheduleTask makes the same
     * call with 1 once a schedule has been set.
     */
    public final VarargsTask<KdsLockKey> clearKeyScheduleTask = new KeyScheduleOwner() {
        @Override
        public void execute(KdsLockKey... args) {
            KdsLockKey lockKey = args[0];
            connectionManager.setUser(0, KdsLockKey.getCodeType(lockKey.getType()), lockKey.getIndex(), new ScheduleClearCallback(this, lockKey));
        }
    };

    /**
     * Mirrors a key's schedule into keySchedules, the slot table indexed by schedule ID. A key
     * with ID -1 is removed from every slot holding an equal key; a key with ID i is stored at
     * slot i, so ID 2 replaces slot 2, while any other negative ID or one past the table length
     * changes nothing. A null table is skipped entirely.
     */
    public final VarargsTask<KdsLockKey> updateKeyTask = new VarargsTask<KdsLockKey>() {
        @Override
        public void execute(KdsLockKey... args) {
            KdsLockKey lockKey = args[0];
            if (keySchedules != null) {
                for (int i = 0; i < keySchedules.length; i++) {
                    if (lockKey.getScheduleID() == -1) {
                        if (keySchedules[i] != null && keySchedules[i].equals(lockKey)) {
                            keySchedules[i] = null;
                        }
                    } else if (lockKey.getScheduleID() == i) {
                        keySchedules[i] = lockKey;
                    }
                }
            }
            // applyKeySchedules then copies the slots onto local keys, and a pending
            // AlfredLockCode result has its schedule data refreshed before finish.
            applyKeySchedules();
            if (getResult() instanceof AlfredLockCode) {
                ((AlfredLockCode) getResult()).setScheduleData(lockKey, timeZone);
            }
            finish();
        }
    };

    public final VarargsTask<Object> addLockCodeTask = new VarargsTask<Object>() {
        @Override
        public void execute(Object... args) {
            try {
                AlfredError scanResult = validateToken();
                if (scanResult != AlfredError.NONE_ERROR) {
                    fail(scanResult);
                    return;
                }

                // Argument layout is type, index, start, end, weekday bits, as packed by
                // addLockCodeSchedule. Any cast or parse failure is reported as INTERNAL_ERROR by the
                // catch below.
                AlfredLock.CodeType type = (AlfredLock.CodeType) args[0];
                int index = (Integer) args[1];
                // The key must already be in keys; addLockCodeSchedule runs an inquiry first when
                // it is not, so a miss here means the inquiry did not find it either.
                final KdsLockKey lockKey = pickUpKey(KdsLockKey.getSourceType(type), index);
                if (lockKey == null) {
                    error("Not found Key{%s, %d}!!!", type, index);
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }

                /// <li>apply specified schedule of key
                final String startTime = (String) args[2];
                final String endTime = (String) args[3];
                final BitArray weekdays = (BitArray) args[4];

                // 轉換成 Schedule
                final int scheduleType =
                        (weekdays.size == 7) ? Schedule.TYPE_WEEKLY : Schedule.TYPE_PERIOD;
                // Exactly seven weekday bits make a weekly schedule, any other size a period
                // schedule. The ID comes from the key's current schedule, not the new one, so a
                // key still holding an always schedule gets a fresh slot, and -1 means no slot is
                // free.
                final int scheduleId = findFreeScheduleId(LockKeyManager.this, lockKey);
                if (scheduleId == -1) {
                    error("There are none idle schedule ID!!!");
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                // The schedule is built in the manager's time zone and attached to the key only
                // after the lock reports success.
                final Schedule schedule = new Schedule(timeZone);
                schedule.setId(scheduleId);
                schedule.setType(scheduleType);
                schedule.setStart(startTime);
                schedule.setEnd(endTime);
                schedule.setWeekdays(weekdays.toBooleanArray());

                connectionManager.setSchedule(schedule, scheduleId, KdsLockKey.getCodeType(type), index, new AlfredCallback() {
                    @Override
                    public void onFail(Object result) {
                        AlfredError reason = (AlfredError) result;
                        fail(reason);
                    }

                    @Override
                    public void onSucc(Object result) {
                        // ML2 models attach the schedule at once; other models first write the
                        // user setting, so writeScheduleTask receives the key and schedule through
                        // its args field and runs 500 ms later.
                        if (AlfredLockModel.isDeviceML2(deviceName)) {
                            lockKey.setSchedule(schedule);
                            LockKeyManager.this.postTask(updateKeyTask, lockKey);
                        } else {
                            writeScheduleTask.args = new Object[]{lockKey, schedule};
                            LockKeyManager.this.postTask(500L, writeScheduleTask);
                        }
                    }
                });
            } catch (Exception e) {
                fail(AlfredError.INTERNAL_ERROR);
                return;
            }
        }
    };

    /// <li>V1: apply the schedule setting to the key, then update local keys
    public final VarargsTask<Object> writeScheduleTask = new VarargsTask<Object>() {
        @Override
        public void execute(Object... args) {
            // Its inputs come from args, which addLockCodeTask sets before posting it; the key's
            // local schedule changes only after setUser succeeds, and updateKeyTask then updates
            // the slot table.
            final KdsLockKey lockKey = (KdsLockKey) args[0];
            final Schedule schedule = (Schedule) args[1];

            connectionManager.setUser(1, KdsLockKey.getCodeType(lockKey.getType()), lockKey.getIndex(), new AlfredCallback() {
                @Override
                public void onSucc(Object result) {
                    lockKey.setSchedule(schedule);
                    LockKeyManager.this.postTask(updateKeyTask, lockKey);
                }

                @Override
                public void onFail(Object result) {
                    AlfredError reason = (AlfredError) result;
                    fail(reason);
                }
            });
        }
    };

    /**
     * Starts a key sync for one native code type: snapshots the local keys of the matching source
     * type into oldKeys, creates fresh newKeys and difference lists, and starts a LockInquiry
     * whose KeyListCallback gets the original args.
     */
    public final VarargsTask<Integer> checkKeysTask = new KeyListTask() {
        @Override
        public void execute(Integer... args) {
            AlfredError scanResult = validateToken();
            if (scanResult != AlfredError.NONE_ERROR) {
                fail(scanResult);
                return;
            }

            int nativeType = args[0];

            int localType = KdsLockKey.getSourceType(nativeType);
            oldKeys = new ArrayList<KdsLockKey>();

            // 1. collect local keys of this type
            for (KdsLockKey key : keys) {
                // Index 252 of local type 0 is left out of oldKeys, so it cannot appear in
                // decreasedKeys.
                if (key.getType() == 0 && key.getIndex() == 252) {
                    // skip index 252 of type 0
                } else {
                    if (key.getType() == localType)
                        oldKeys.add(key);
                }
            }
            newKeys = new ArrayList<KdsLockKey>();
            increasedKeys = new ArrayList<KdsLockKey>();
            decreasedKeys = new ArrayList<KdsLockKey>();

            trace("# Checking lock keys ...");
            LockInquiry inquiry = LockInquiry.getInstance(deviceName, timeZone, (byte) nativeType);
            inquiry.startInquiry(new KeyListCallback(this, args));
        }

    };

    /**
     * Runs no token check; starts the schedule inquiry with the same device name, time zone and
     * type byte as checkKeysTask.
     */
    public final VarargsTask<Integer> checkSchedulesTask = new InquiryTask() {
        @Override
        public void execute(Integer... args) {
            trace("# Checking lock key schedules ...");
            LockInquiry.getInstance(deviceName, timeZone, args[0].byteValue()).startScheduleInquiry(new LockKeyCallback(this, args));
        }
    };

    /**
     * Needs the lists that checkKeysTask creates; they are null until then. With old {A, B} and
     * new {B, C}, increased is new minus old = {C}, orphanKeys is old kept in new = {B}, and
     * decreased is old minus orphans = {A}. Matching uses KdsLockKey.equals.
     */
    public final VarargsTask<Integer> syncKeysTask = new VarargsTask<Integer>() {
        @Override
        public void execute(Integer... args) {
            trace("# Sync lock keys ...");
            debug("# old keys: %s", ByteCodec.listToString(oldKeys));
            debug("# new keys: %s", ByteCodec.listToString(newKeys));

            /* Filters */
            increasedKeys.clear();
            // Each double-brace list is an ArrayList subclass that copies its source, then runs
            // removeAll in its initializer, which drops every equal element.
            increasedKeys.addAll(new ArrayList<KdsLockKey>(newKeys) {{
                removeAll(oldKeys);
            }});
            trace("# increased keys: %s", ByteCodec.listToString(increasedKeys));
            List<KdsLockKey> orphanKeys = new ArrayList<KdsLockKey>(oldKeys);
            orphanKeys.retainAll(newKeys);
            decreasedKeys.clear();
            decreasedKeys.addAll(new ArrayList<KdsLockKey>(oldKeys) {{
                removeAll(orphanKeys);
            }});
            trace("# decreased keys: %s", ByteCodec.listToString(decreasedKeys));
            if (increasedKeys.size() == 0 && decreasedKeys.size() == 0) {
                trace("# Local keys were not changed!");
                // ML2 models replace all local keys of the type with newKeys even when nothing
                // changed; other models leave keys untouched in this case.
                if (AlfredLockModel.isDeviceML2(deviceName)) {
                    removeKeysOfType(KdsLockKey.getSourceType(args[0]));
                }
            } else {
                // Local keys were updated.
                int localType = KdsLockKey.getSourceType(args[0]);
                // Non-ML2 models add the increased keys and remove every key equal to a decreased
                // one, then re-sort; syncKeySchedules afterwards finishes the request.
                if (AlfredLockModel.isDeviceML2(deviceName)) {
                    removeKeysOfType(localType);
                } else {
                    /* local: add */
                    keys.addAll(increasedKeys);
                    /* local: remove */
                    for (KdsLockKey k : decreasedKeys) {
                        Iterator<KdsLockKey> iterator = keys.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().equals(k)) {
                                iterator.remove();
                            }
                        }
                    }
                    sortKeys();
                }
            }

            syncKeySchedules(LockKeyManager.this);
        }

    };

    /**
     * Local copy of the lock's keys, re-sorted by type then index whenever keys are added;
     * pickUpKey and pickLockKeySchedules read from it.
     */
    public final List<KdsLockKey> keys = new ArrayList<KdsLockKey>();

    /**
     * Working lists of one key sync: oldKeys is the local snapshot, newKeys starts empty in
     * checkKeysTask and is read by syncKeysTask as the lock's side, and the last two hold the
     * computed differences.
     */
    public List<KdsLockKey> oldKeys;
    public List<KdsLockKey> newKeys;
    public List<KdsLockKey> increasedKeys;
    public List<KdsLockKey> decreasedKeys;

    public KdsLock kdsLock = null;
    /**
     * Schedule slot table indexed by schedule ID, each slot holding the key that owns it; while
     * null, applyKeySchedules does nothing and addLockCodeSchedule on non-ML2 models inquires
     * first.
     */
    public KdsLockKey[] keySchedules = null;

    /**
     * Replaces every local key of the given type with the whole of newKeys and re-sorts; newKeys
     * must be set, and it is added without a type filter.
     */
    public final void removeKeysOfType(int localType) {
        Iterator<KdsLockKey> iterator = keys.iterator();
        while (iterator.hasNext()) {
            KdsLockKey key = iterator.next();
            if (key.getType() == localType) {
                iterator.remove();
            }
        }
        keys.addAll(newKeys);
        sortKeys();
    }

    public static void fillLockInfo(LockKeyManager manager) {
        // Only works for an info request; any other pending result fails as INTERNAL_ERROR. kdsLock
        // and its extension data must already be loaded.
        if (!(manager.getResult() instanceof AlfredLockInfo)) {
            manager.error("WTF?!");
            manager.fail(AlfredError.INTERNAL_ERROR);
            return;
        }
        AlfredLockInfo result = (AlfredLockInfo) manager.getResult();

        // The serial number comes from the device ID and the status from kdsLock itself; every
        // other field but the lock time comes from the ext data.
        result.setSystemID(manager.kdsLock.getExt().getSystemIDString());
        result.setModelNumber(manager.kdsLock.getExt().getModelNumber());
        result.setSerialNumber(manager.kdsLock.getDeviceID());
        result.setFirmwareRevision(manager.kdsLock.getExt().getFirmwareVer());
        result.setHardwareRevision(manager.kdsLock.getExt().getHardwareVer());
        result.setSoftwareRevision(manager.kdsLock.getExt().getSoftwareVer());
        result.setStatus(manager.kdsLock.getStatus());
        result.setInsideDeadLock(manager.kdsLock.getExt().isInsideLock());
        result.setInitialMasterPinCode(manager.kdsLock.getExt().isInitialAdminCodes());
        result.setAutoLock(manager.kdsLock.getExt().isAutoLock());
        result.setAwayMode(manager.kdsLock.getExt().isAwayMode());
        result.setPowerSaveMode(manager.kdsLock.getExt().isPowerSave());
        result.setVoice(manager.kdsLock.getExt().getVoice());
        result.setLanguage(manager.kdsLock.getExt().getLanguage());
        result.setBatteryPower(manager.kdsLock.getExt().getBattery());
        result.setLockTime(0L);

        manager.finish();
    }

    /**
     * For non-ML2 models, rebuilds schedule slots from keySchedules and compares them with the
     * slots derived from keys; only when they differ does applyKeySchedules copy the table onto
     * keys. keySchedules must be set here, as it is iterated without a null check. notifyKeyCodes
     * then finishes the request for every model.
     */
    public static void syncKeySchedules(LockKeyManager manager) {
        manager.trace("# Sync lock key schedules ...");
        if (!AlfredLockModel.isDeviceML2(manager.deviceName)) {
            Schedule[] lockSchedules = manager.pickLockKeySchedules();
            manager.trace("# Lock keys schedules   : " + LockFrameUtils.formatSchedules(lockSchedules));
            Schedule[] localSchedules = new Schedule[5];
            Arrays.fill(localSchedules, null);
            for (KdsLockKey key : manager.keySchedules) {
                // Only schedule types 1 to 3 with an ID from 0 to 4 occupy a slot, the same filter
                // pickLockKeySchedules uses, so Arrays.equals compares like with like through
                // Schedule.equals.
                if (key != null && key.getScheduleType() >= 1 && key.getScheduleType() <= 3 && key.getScheduleID() >= 0
                        && key.getScheduleID() < 5) {
                    localSchedules[key.getScheduleID()] = key.getSchedule(manager.timeZone);
                }
            }
            manager.trace("# Local keys schedules  : " + LockFrameUtils.formatSchedules(localSchedules));
            if (Arrays.equals(lockSchedules, localSchedules)) {
                manager.warn("# Local key schedules are not changed!");
            } else {
                manager.applyKeySchedules();
            }
        }
        manager.notifyKeyCodes();
    }

    /**
     * Packs the arguments into addLockCodeTask.args before choosing a path, so the same task runs
     * directly or after an inquiry. An inquiry comes first when the key is missing locally or, on
     * non-ML2 models, when keySchedules is still null; otherwise the request starts at once with a
     * new AlfredLockCode as its result.
     */
    public void addLockCodeSchedule(final AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType type, int index, String start, String end, boolean[] weekdays) {
        addLockCodeTask.args = new Object[]{type, index, start, end, new BitArray(weekdays)};
        if (pickUpKey(KdsLockKey.getSourceType(type), index) == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", type, index);
            inquireThenRun(type, addLockCodeTask, new AlfredLockCode(type, index), callback);
        } else if ((!AlfredLockModel.isDeviceML2(deviceName)) && keySchedules == null) {
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
            inquireThenRun(type, addLockCodeTask, new AlfredLockCode(type, index), callback);
        } else {
            startRequestWithData(addLockCodeTask, new AlfredLockCode(type, index), callback);
            runTask();
        }
    }

    /**
     * Runs the key check, then, 500 ms after success, runs the task with the given data and
     * callback (DelayedCallbackTask).
     */
    public final <P, T> void inquireThenRun(AlfredLock.CodeType type, VarargsTask<P> task, final T data, final AlfredCallback<T, AlfredError> callback) {
        // checkKeysTask receives the type converted with getCodeType; the PendingCallback keeps
        // task, data and callback for DelayedCallbackTask, and a failed inquiry goes to the
        // caller's callback only when one was given.
        startRequest(checkKeysTask, new PendingCallback(task, data, callback) {
            @Override
            public void onFail(AlfredError error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }

            @Override
            public void onSucc(final Void result) {
                LockKeyManager.this.postTask(500L, new DelayedCallbackTask(this));
            }
        }, KdsLockKey.getCodeType(type));

        runTask();
    }

    /**
     * For an empty slot i, every key whose schedule ID is i has its schedule cleared; for a filled
     * slot, every key equal to the slot's key takes that key's schedule in the manager's time
     * zone. For example, with slot 1 empty, a key holding ID 1 loses its schedule.
     */
    public final void applyKeySchedules() {
        if (keySchedules == null)
            return;

        for (int i = 0; i < keySchedules.length; i++) {
            for (KdsLockKey key : keys) {
                if (keySchedules[i] == null) {
                    if (key.getScheduleID() == i)
                        key.clearSchedule();
                } else if (key.equals(keySchedules[i])) {
                    key.setSchedule(keySchedules[i].getSchedule(timeZone));
                }
            }
        }
    }

    /**
     * When the pending result is an ArrayList, one AlfredLockCode per local key is appended in
     * list order; any other result is left as is, and finish runs in both cases.
     */
    public final void notifyKeyCodes() {
        /* 若 codes 則新增 codes 節點通知 */
        if (getResult() instanceof ArrayList) {
            ArrayList<AlfredLockCode> codes = new ArrayList<AlfredLockCode>();
            for (KdsLockKey key : keys) {
                codes.add(new AlfredLockCode(key, timeZone));
            }
            ((ArrayList<AlfredLockCode>) getResult()).addAll(codes);
        }
        finish();
    }

    /**
     * Ascending by type, then index; Collections.sort is stable, so keys equal on both keep their
     * relative order.
     */
    public final void sortKeys() {
        Collections.sort(keys, new Comparator<KdsLockKey>() {
            @Override
            public int compare(KdsLockKey a, KdsLockKey b) {
                int ret = Integer.compare(a.getType(), b.getType());
                if (ret == 0) {
                    ret = Integer.compare(a.getIndex(), b.getIndex());
                }
                return ret;
            }
        });
    }

    /**
     * A key fills slot ID when its schedule type is 1 to 3 and its ID is within the array; on a
     * shared ID the later key in keys wins. Empty slots stay null, which findFreeScheduleId reads
     * as free.
     */
    public Schedule[] pickLockKeySchedules() {

        Schedule[] schedules = new Schedule[5];
        Arrays.fill(schedules, null);

        for (KdsLockKey key : keys) {
            if (key.getScheduleType() >= 1 &&
                    key.getScheduleType() <= 3 &&
                    key.getScheduleID() >= 0 &&
                    key.getScheduleID() < schedules.length) {
                schedules[key.getScheduleID()] = key.getSchedule(timeZone);
            }
        }

        return schedules;

    }

    /**
     * Linear search for the first key with this local type and index, or null; callers convert
     * native or code types with getSourceType first.
     */
    public final KdsLockKey pickUpKey(int type, int index) {
        for (KdsLockKey key : keys) {
            if (key.getType() == type && key.getIndex() == index)
                return key;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Holders: the callbacks of a task reach the manager through the task.
    // -------------------------------------------------------------------------
    public abstract class Step<P> extends VarargsTask<P> {
        /**
         * All three fields hold the same outer manager instance.
         */
        public final LockKeyManager manager = LockKeyManager.this;
        public final LockKeyManager owner = LockKeyManager.this;
        public final LockKeyManager keyManager = LockKeyManager.this;
    }

    /**
     * These empty subclasses only fix the argument type of a Step; each task field above is an
     * anonymous instance of one of them.
     */
    public abstract class BaseInfoTask extends Step<Boolean> {}
    public abstract class ParameterInfoTask extends Step<Boolean> {}
    public abstract class SetupSystemIdStep extends Step<Void> {}
    public abstract class SetupModelNumberStep extends Step<Void> {}
    public abstract class SetupFirmwareRevStep extends Step<Void> {}
    public abstract class SetupHardwareRevStep extends Step<Void> {}
    public abstract class SetupSoftwareRevStep extends Step<Void> {}
    public abstract class ItemHandler extends Step<Void> {}
    public abstract class StepHandler extends Step<AlfredLock.Operation> {}
    public abstract class ThirdStepHandler extends Step<String> {}
    public abstract class ReplayHolder extends Step<String> {}
    public abstract class RemoveKeyStep extends Step<KdsLockKey> {}
    public abstract class KeyScheduleOwner extends Step<KdsLockKey> {}
    public abstract class KeyListTask extends Step<Integer> {}
    public abstract class InquiryTask extends Step<Integer> {}

    /**
     * Answer of a key inquiry that runs a deferred task afterwards (see DelayedCallbackTask).
     */
    public abstract class PendingCallback implements AlfredCallback<Void, AlfredError> {
        public final LockKeyManager manager = LockKeyManager.this;
        /**
         * template is the result object that inquireThenRun passes as data, and callback may be
         * null.
         */
        public final VarargsTask<?> task;
        public final Object template;
        public final AlfredCallback callback;

        public PendingCallback(VarargsTask<?> task, Object template, AlfredCallback callback) {
            this.task = task;
            this.template = template;
            this.callback = callback;
        }
    }
}
