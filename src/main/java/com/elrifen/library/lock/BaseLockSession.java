/*
 * Runs one lock session's operations as ready-made tasks; each anonymous VarargsTask reads its
 * inputs from its varargs and sends a request through connectionManager or the cloud API in
 * ByteCodec.deviceApi. Many hand the reply to a callback object that receives the task, so the
 * callback can reach back into the session. Tasks chain by posting one another, often after a 500
 * ms delay, and by writing the next task's args field before it runs, as the master code change
 * and the schedule tasks do. Key sync shares four list fields across tasks: checkLockKeysTask
 * resets them, syncLockKeysTask diffs old keys against new ones and uploads the difference, and
 * syncKeySchedules then settles schedules. addKeySchedule and inquireKeys queue tasks with
 * schedule and start them with runTask, inquiring keys from the lock first when the local copy is
 * not enough.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device.CloudRecordInquiry;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.socket.BitArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 锁会话基类
 */
public abstract class BaseLockSession extends LockConnection {

    /**
     * 同步前本地的 key
     */
    public List<KdsLockKey> oldKeys;

    /**
     * 从锁上读到的 key
     */
    public List<KdsLockKey> newKeys;

    /**
     * 新增的 key
     */
    public List<KdsLockKey> increasedKeys;

    /**
     * 减少的 key
     */
    public List<KdsLockKey> decreasedKeys;

    /**
     * 附加操作信息
     */
    public Map<String, Object> extraInfo;

    /**
     * <b>读取基础信息</b>
     */
    public final VarargsTask<Boolean> readBaseInfoTask = new BaseInfoTask() {
        // Reads the lock's base info. args[0] is the initialized flag and is handed to
        // SessionBaseInfoCallback together with this task, so the callback can carry on from here.
        // An empty args array throws ArrayIndexOutOfBoundsException before any request is sent.
        @Override
        public void execute(Boolean... args) {
            boolean isInitialized = args[0];
            connectionManager.getBaseInfo(new SessionBaseInfoCallback(this, isInitialized));
        }
    };

    /**
     * 读取参数信息
     */
    public final VarargsTask<Boolean> readParameterInfoTask = new ParameterHandler() {
        // Follows the same pattern as the base info read: args[0] travels to
        // SessionParameterInfoCallback, and the fixed first argument of checkParameter is passed
        // as it stands.
        @Override
        public void execute(Boolean... args) {
            boolean initialized = args[0];
            connectionManager.checkParameter(-125, new SessionParameterInfoCallback(this, initialized));
        }
    };

    /**
     * 读锁的系统ID
     */
    public final VarargsTask<Void> readSystemIdTask = new SystemIdStep() {

        @Override
        public void execute(Void... args) {
            // Reads one characteristic by its 128-bit UUID and lets SystemIdCallback handle the
            // bytes. The four read tasks below differ from this one only in the UUID and the
            // callback class.
            connectionManager.readCharacteristic("00002a23-0000-1000-8000-00805f9b34fb", new SystemIdCallback(this));
        }
    };

    /**
     * 读锁的Model Number
     */
    public final VarargsTask<Void> readModelNumberTask = new ModelNumberTask() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a24-0000-1000-8000-00805f9b34fb", new ModelNumberCallback(this));
        }
    };

    /**
     * 读锁的固件版本
     */
    public final VarargsTask<Void> readFirmwareRevTask = new FirmwareRevTask() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a26-0000-1000-8000-00805f9b34fb", new FirmwareRevCallback(this));
        }
    };

    /**
     * 读锁的硬件版本
     */
    public final VarargsTask<Void> readHardwareRevTask = new HardwareRevTask() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a27-0000-1000-8000-00805f9b34fb", new HardwareRevCallback(this));
        }
    };

    /**
     * 读锁的软件版本
     */
    public final VarargsTask<Void> readSoftwareRevTask = new SoftwareRevTask() {

        @Override
        public void execute(Void... args) {
            connectionManager.readCharacteristic("00002a28-0000-1000-8000-00805f9b34fb", new SoftwareRevCallback(this));
        }
    };

    /**
     * <b>设置内把手是否开锁模式</b>
     */
    public final VarargsTask<Boolean> setBackLockTask = new SetInsideLockOperation() {
        // true is sent as the single byte 1 and false as 0. Unlike the auto lock and away mode
        // tasks below, this value is not inverted.
        @Override
        public void execute(Boolean... args) {
            boolean enable = args[0];
            connectionManager.debug("Set back lock " + enable);
            connectionManager.sendSized((byte) 5, new byte[]{(byte) (enable ? 1 : 0)},
                    new SetInsideLockCallback(this));
        }
    };

    /**
     * <b>设置手动锁定开关</b>
     */
    public final VarargsTask<Boolean> setManualLockTask = new SetAutoLockOperation() {
        // Worked value: nonAutoLock true sends 0, and false sends 1.
        @Override
        public void execute(Boolean... args) {
            boolean nonAutoLock = args[0];
            connectionManager.debug("Set manual lock " + nonAutoLock);
            // 锁上存储的是取反后的值
            connectionManager.sendSized((byte) 4, new byte[]{(byte) (nonAutoLock ? 0 : 1)},
                    new SetAutoLockCallback(this));
        }
    };

    /**
     * <b>设置离家模式</b>
     */
    public final VarargsTask<Boolean> setAwayModeTask = new AwayModeTask() {
        // Worked value: enable true sends 0, and false sends 1.
        @Override
        public void execute(Boolean... args) {
            boolean enable = args[0];
            connectionManager.debug("Set away mode " + enable);
            // 锁上存储的是取反后的值
            connectionManager.sendSized((byte) 6, new byte[]{(byte) (enable ? 0 : 1)},
                    new AwayModeCallback(this));
        }
    };

    /**
     * <b>设置省电模式</b>
     */
    public final VarargsTask<Boolean> setPowerSaveModeTask = new PowerSaveModeTask() {
        // Unlike the other switches, power save goes through setPowerSave rather than a raw sized
        // frame, so its byte encoding is left to the connection manager.
        @Override
        public void execute(Boolean... args) {
            boolean enable = args[0];
            connectionManager.setPowerSave(enable, new PowerSaveModeCallback(this));
        }
    };

    /**
     * <b>修改管理码</b><br/><br/>
     * 先校验旧管理码，成功后再设置新管理码。<br/>
     * args: {old master code, new master code}
     */
    public final VarargsTask<String> changeMasterCodeTask = new CheckAdminCodeOperation() {
        // Expects {old code, new code}; fewer than two elements throws before anything is sent.
        // The new code is stored in setMasterCodeTask.args before the old one is checked, so that
        // task already carries its input whenever it runs after the check. Only the old code is
        // sent here, as the string's bytes in the platform default charset.
        @Override
        public void execute(String... args) {
            trace("Change master code, check old first ...");
            setMasterCodeTask.args = new String[]{args[1]};
            String oldCode = args[0];
            connectionManager.debug("Check lock administrator codes ...");
            connectionManager.sendCommand((byte) 4, (byte) 4, (byte) -1, oldCode.getBytes(), -1,
                    new CheckAdminCodeCallback(this));
        }
    };

    /**
     * <b>设置管理码</b><br/><br/>
     * args: {new master code}
     */
    public final VarargsTask<String> setMasterCodeTask = new AddLockPinCodeOperation() {
        // Sends the code under user ID 255, the same value the debug line prints. A null or empty
        // code is sent as a null payload rather than an empty byte array, because
        // TextUtils.isEmpty is true for both.
        @Override
        public void execute(String... args) {
            trace("Set new master code ...");
            String code = args[0];
            connectionManager.debug("Add lock code (userID %d) ...", 255);
            connectionManager.sendCommand((byte) 1, (byte) 4, (byte) 255,
                    TextUtils.isEmpty(code) ? null : code.getBytes(), -1, new AddLockPinCodeCallback(this));
        }
    };

    /**
     * <b>设置语音提示</b>
     */
    public final VarargsTask<AlfredLockInfo.Voice> setVoiceTask = new SetVoiceOperation() {
        @Override
        public void execute(AlfredLockInfo.Voice... args) {
            AlfredLockInfo.Voice voice = args[0];
            // The voice code is narrowed to one byte, so only its low eight bits reach the lock.
            int voiceCode = voice.toCode();
            connectionManager.debug("Set voice " + voiceCode);
            connectionManager.sendSized((byte) 2, new byte[]{(byte) voiceCode}, new SetVoiceCallback(this));
        }
    };

    /**
     * <b>设置语音提示语言</b>
     */
    public final VarargsTask<AlfredLockInfo.Language> setLanguageTask = new SetLanguageOperation() {
        @Override
        public void execute(AlfredLockInfo.Language... args) {
            AlfredLockInfo.Language language = args[0];
            // The language goes out as its enum constant name, encoded with the platform default
            // charset, so renaming a Language constant changes what the lock receives.
            String languageName = language.name();
            connectionManager.debug("Set language " + languageName);
            connectionManager.sendSized((byte) 1, languageName.getBytes(), new SetLanguageCallback(this));
        }
    };

    /**
     * 设置电子锁时间
     */
    public final VarargsTask<Void> setTimeTask = new SetTimeOperation() {
        @Override
        public void execute(Void... args) {
            // Takes no arguments. The time is read from LockFrameUtils.localTimeSeconds when the
            // task runs, not when it is scheduled.
            connectionManager.setTime(LockFrameUtils.localTimeSeconds(), new SetTimeCallback(this));
        }
    };

    /**
     * <b>提取日志</b>
     */
    public final VarargsTask<Void> fetchRecordsTask = new ListHandler() {
        @Override
        public void execute(Void... args) {
            // Records come from the cloud inquiry for this lock's did, not from the lock over the
            // connection; ListResultCallback gets the task so it can report the result.
            CloudRecordInquiry.forLock(lock.getDid()).fetchRecords(new ListResultCallback(this));
        }
    };

    /**
     * <b>开锁/关锁</b><br/><br/>
     * args: {operation}
     */
    public final VarargsTask<AlfredLock.Operation> openOrCloseLockTask = new LockHandler() {
        @Override
        public void execute(AlfredLock.Operation... args) {
            // Only UNLOCK opens the lock. Any other value, including a null element, sends the
            // close command.
            if (args[0] == AlfredLock.Operation.UNLOCK) {
                connectionManager.debug("Opening lock ...");
                connectionManager.sendCommand((byte) 0, (byte) 4, (byte) 0, null, new OpenLockCallback(this));
            } else {
                connectionManager.debug("Closing lock ...");
                connectionManager.sendCommand((byte) 1, (byte) 4, (byte) 0, null, new CloseLockCallback(this));
            }
        }
    };

    public final VarargsTask<String> openLockRetryTask = new RetryHandler() {
        @Override
        public void execute(String... args) {
            // Opens with the PIN given in args[0]; OpenLockRetryCallback receives this task and
            // decides what follows.
            connectionManager.openWithPin(args[0], new OpenLockRetryCallback(this));
        }
    };

    public final VarargsTask<String> setKeyInfoTask = new ConnectionHolder() {
        /**
         * args: {userID, codeType, parameter, keySrc}
         */
        @Override
        public void execute(String... args) {
            // All four arguments arrive as strings, and the first three are parsed as ints, so a
            // non-numeric value throws NumberFormatException before anything is sent.
            int userID = Integer.parseInt(args[0]);
            int codeType = Integer.parseInt(args[1]);
            int parameter = Integer.parseInt(args[2]);
            String keySrc = args[3];
            // The full args array is passed to PostTaskCallback along with the task, so the
            // callback sees the same inputs the code was added with.
            connectionManager.addCode(userID, parameter, keySrc, codeType, new PostTaskCallback(this, args));
        }
    };

    /**
     * <b>添加码</b>，提交到服务器并更新本地
     */
    public final VarargsTask<String> addKeyTask = new VarargsTask<String>() {
        /**
         * {codeType, codeSrc, codeIndex}
         */
        @Override
        public void execute(String... args) {
            int codeType = Integer.parseInt(args[0]);
            int index = Integer.parseInt(args[2]);
            // The new key is built from the parsed type and index alone; the code type becomes the
            // key's source type through KdsLockKey.getSourceType.
            KdsLockKey key = new KdsLockKey();
            key.setIndex(index);
            key.setType(KdsLockKey.getSourceType(codeType));
            // 提交服务器
            ByteCodec.deviceApi.postKeys(lock.getDid(), lock.getDeviceID(), Collections.singletonList(key), null, null);
            // 更新本地
            lock.getExt().getKeys().add(key);
            // The key is appended and then the list is re-sorted. The cloud post before it carries
            // no callback, so finish runs right away whatever the server answers.
            lock.getExt().sortKeys();
            finish();
        }
    };

    /**
     * <b>删除码</b>
     */
    public final VarargsTask<Object> deleteKeyTask = new VarargsTask<Object>() {
        /**
         * {codeTypeKey, codeIndex}
         */
        @Override
        public void execute(Object... args) {
            // The arguments must be boxed ints; any other type throws ClassCastException.
            int codeTypeKey = (int) args[0];
            int codeIndex = (int) args[1];
            // 找不到 key 时报告失败
            KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(codeTypeKey), codeIndex);
            if (key == null) {
                error("Not found Key{%s, %d}!!!", codeTypeKey, codeIndex);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }
            // Two cases go straight to readKeyTask without a schedule step: ML2 locks, and keys
            // whose schedule ID is negative, which this code treats as having no schedule to
            // remove.
            if (lock.isDeviceML2()) {
                postTask(readKeyTask, new KdsLockKey[]{key});
                return;
            }
            if (key.getScheduleID() < 0) {
                postTask(readKeyTask, new KdsLockKey[]{key});
                return;
            }
            // 有 schedule 时先删除 schedule，再删除 key
            trace("# %s has a shcedule, try to delete first ...", key.printName());
            // Otherwise the key's schedule is deleted first. On success readKeyTask runs after 500
            // ms; on failure the whole task fails with the lock's error and readKeyTask never
            // runs.
            connectionManager.deleteSchedule(key.getScheduleType(), key.getScheduleID(),
                    KdsLockKey.getCodeType(key.getType()),
                    new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] bytes) {
                            trace("doDelSchedule success");
                            postTask(500, readKeyTask, new KdsLockKey[]{key});
                        }

                        @Override
                        public void onFail(AlfredError error) {
                            warn("doDelSchedule failed!(%s)", error.toDescription());
                            fail(error);
                        }
                    });
        }
    };

    /**
     * 读取 Key
     */
    public final VarargsTask<KdsLockKey> readKeyTask = new ReadKeyStep() {
        /**
         * {Key}
         */
        @Override
        public void execute(KdsLockKey... args) {
            KdsLockKey key = args[0];
            // Sends deleteCode for the key's code type and index. ReadKeyCallback gets the key so
            // it can act on it once the lock answers.
            connectionManager.deleteCode(KdsLockKey.getCodeType(key.getType()), key.getIndex(), new ReadKeyCallback(this, key));
        }
    };

    /**
     * 删除Key，提交到服务器并更新本地
     */
    public final VarargsTask<KdsLockKey> removeKeyTask = new VarargsTask<KdsLockKey>() {
        /**
         * {Key}
         */
        @Override
        public void execute(KdsLockKey... args) {
            KdsLockKey key = args[0];
            // The removal is posted to the cloud with no callback. Locally, the break stops after
            // the first key equal to the given one, so only one matching entry is removed.
            ByteCodec.deviceApi.postKeys(lock.getDid(), lock.getDeviceID(), null, Collections.singletonList(key), null);
            Iterator<KdsLockKey> iter = lock.getExt().getKeys().iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(key)) {
                    iter.remove();
                    break;
                }
            }
            finish();
        }
    };

    /**
     * <b>删除码时间周期</b>
     */
    public final VarargsTask<Object> deleteKeyScheduleTask = new VarargsTask<Object>() {
        /**
         * {codeTypeKey, codeIndex}
         */
        @Override
        public void execute(Object... args) {
            // Uses the same lookup and failure path as deleteKeyTask, but deleteSchedule is sent
            // whatever the key's schedule ID is, and no code deletion follows.
            int codeTypeKey = (int) args[0];
            int codeIndex = (int) args[1];
            // 找不到 key 时报告失败
            KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(codeTypeKey), codeIndex);
            if (key == null) {
                error("Not found Key{%s, %d}!!!", codeTypeKey, codeIndex);
                fail(AlfredError.REQUEST_FAILED);
                return;
            }
            connectionManager.deleteSchedule(key.getScheduleType(), key.getScheduleID(),
                    KdsLockKey.getCodeType(key.getType()),
                    new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] bytes) {
                            // Waits 500 ms before readKeyScheduleTask, which switches the key's
                            // schedule off with setUser.
                            postTask(500, readKeyScheduleTask, new KdsLockKey[]{key});
                        }

                        @Override
                        public void onFail(AlfredError error) {
                            fail(error);
                        }
                    });
        }
    };

    /**
     * 关闭密码时间周期。<br/><br/>
     */
    public final VarargsTask<KdsLockKey> readKeyScheduleTask = new ClearScheduleStep() {
        /**
         * {Key}
         */
        @Override
        public void execute(KdsLockKey... args) {
            KdsLockKey key = args[0];
            // Calls setUser with 0 for the key's code type and index; setKeyScheduleTask sends 1
            // for the same pair, so the two tasks form the off and on halves.
            connectionManager.setUser(0, KdsLockKey.getCodeType(key.getType()), key.getIndex(),
                    new ClearScheduleCallback(this, key));
        }
    };

    /**
     * 通知服务器更新schedule
     */
    public final VarargsTask<KdsLockKey> updateKeyScheduleTask = new VarargsTask<KdsLockKey>() {
        /**
         * {Key}
         */
        @Override
        public void execute(KdsLockKey... args) {
            KdsLockKey key = args[0];
            // Uploads the key's schedule with no callback, stores it as the lock's local schedule,
            // and reapplies all local schedules to the local keys before finishing.
            ByteCodec.deviceApi.postKeySchedule(lock.getDid(), lock.getDeviceID(), Collections.singletonList(key), null);
            lock.setLocalKeySchedule(key);
            applyLocalKeySchedules(BaseLockSession.this);
            finish();
        }
    };

    /**
     * <b>设置周期码时间</b><br/><br/>
     * 周期时间管理，设置密码的时间段。
     */
    public final VarargsTask<Object> addKeyScheduleTask = new VarargsTask<Object>() {
        /**
         * {codeType, codeIndex, start, end, week}
         */
        @Override
        public void execute(Object... args) {
            // Any exception inside, such as a wrong argument type or too few arguments, ends in
            // INTERNAL_ERROR through the catch. A missing key or no free schedule ID fails with
            // REQUEST_FAILED instead.
            try {
                AlfredLock.CodeType inCodeType = (AlfredLock.CodeType) args[0];
                int inCodeIndex = (int) args[1];
                final KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(inCodeType), inCodeIndex);
                if (key == null) {
                    error("Not found Key{%s, %d}!!!", inCodeType, inCodeIndex);
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                // 设置时间限制
                String start = (String) args[2];
                String end = (String) args[3];
                // Schedule type, 2:daily(7days), 3:week(1day)
                BitArray week = (BitArray) args[4];
                // Worked case: a week built from seven booleans has size 7 and gives TYPE_WEEKLY;
                // a week of any other size gives TYPE_PERIOD. The start and end strings go into
                // the schedule unchanged.
                final int type = week.size == 7 ? Schedule.TYPE_WEEKLY : Schedule.TYPE_PERIOD;
                // 查明 schedule id
                final int sid = findScheduleIndex(BaseLockSession.this, key);
                if (sid == -1) {
                    error("There are none idle schedule ID!!!");
                    fail(AlfredError.REQUEST_FAILED);
                    return;
                }
                // Create schedule object
                final Schedule schedule = new Schedule(lock.getExt().getTimeZone());
                schedule.setId(sid);
                schedule.setType(type);
                schedule.setStart(start);
                schedule.setEnd(end);
                schedule.setWeekdays(week.toBooleanArray());
                // addSchedule
                connectionManager.setSchedule(schedule, sid, KdsLockKey.getCodeType(inCodeType), inCodeIndex,
                        new AlfredCallback<byte[], AlfredError>() {
                            @Override
                            public void onSucc(byte[] bytes) {
                                // ML2 locks need only setSchedule, so the key is updated and the
                                // cloud told at once. Other locks must also switch the schedule
                                // on: setKeyScheduleTask does this 500 ms later, using the key and
                                // schedule stored in its args.
                                if (lock.isDeviceML2()) {
                                    key.setSchedule(schedule);
                                    postTask(updateKeyScheduleTask, new KdsLockKey[]{key});
                                } else {
                                    setKeyScheduleTask.args = new Object[]{key, schedule};
                                    postTask(500, setKeyScheduleTask);
                                }
                            }

                            @Override
                            public void onFail(AlfredError error) {
                                fail(error);
                            }
                        });
            } catch (Exception ignored) {
                fail(AlfredError.INTERNAL_ERROR);
            }
        }
    };

    /**
     * 开启周期码<br/><br/>
     */
    public final VarargsTask<Object> setKeyScheduleTask = new VarargsTask<Object>() {
        /**
         * {KdsLockKey, Schedule}
         */
        @Override
        public void execute(Object... args) {
            final KdsLockKey key = (KdsLockKey) args[0];
            final Schedule schedule = (Schedule) args[1];
            // The key gets its schedule only after the lock accepts setUser with 1, so a failed
            // switch leaves the local key unchanged.
            connectionManager.setUser(1, KdsLockKey.getCodeType(key.getType()), key.getIndex(),
                    new AlfredCallback<byte[], AlfredError>() {
                        @Override
                        public void onSucc(byte[] bytes) {
                            key.setSchedule(schedule);
                            postTask(updateKeyScheduleTask, new KdsLockKey[]{key});
                        }

                        @Override
                        public void onFail(AlfredError error) {
                            fail(error);
                        }
                    });
        }
    };

    /**
     * 检查锁上的密码
     */
    public final VarargsTask<Integer> checkLockKeysTask = new MaxKeyTask() {
        /**
         * {codeType}
         */
        @Override
        public void execute(Integer... args) {
            // oldKeys is a snapshot of the local keys of one source type, and the other three
            // lists start empty. syncLockKeysTask clears and refills increasedKeys and
            // decreasedKeys and reads all four lists, so this task must have run first or those
            // fields are null. The inquiry is built from the lock's model, its time zone and the
            // type narrowed to a byte.
            int sourceType = args[0];
            oldKeys = lock.getExt().pickKeys(KdsLockKey.getSourceType(sourceType));
            newKeys = new ArrayList<>();
            increasedKeys = new ArrayList<>();
            decreasedKeys = new ArrayList<>();
            trace("# Checking lock keys ...");
            LockInquiry
                    .getInstance(lock.getModel(), lock.getExt().getTimeZone(), (byte) sourceType)
                    .startInquiry(new MaxKeySupportCallback(this, args));
        }
    };

    /**
     * 检查 Key Schedules
     */
    public final VarargsTask<Integer> checkLockKeySchedulesTask = new KeyScheduleTask() {
        @Override
        public void execute(Integer... args) {
            // Sets up the inquiry the same way as the key check but asks for schedules; args is
            // passed on to KeyScheduleCallback.
            trace("# Checking lock key schedules ...");
            LockInquiry
                    .getInstance(lock.getModel(), lock.getExt().getTimeZone(), args[0].byteValue())
                    .startScheduleInquiry(new KeyScheduleCallback(this, args));
        }
    };

    /**
     * 同步数据，上传数据到服务器。
     */
    public final VarargsTask<Integer> syncLockKeysTask = new KeySyncTask() {
        @Override
        public void execute(Integer... args) {
            trace("# Sync lock keys ...");
            debug("# old keys: %s", ByteCodec.listToString(oldKeys));
            debug("# new keys: %s", ByteCodec.listToString(newKeys));
            // 新 key 中旧 key 没有的
            increasedKeys.clear();
            // Worked diff: old {A, B, C} and new {B, C, D} give increased {D}. Equality is
            // KdsLockKey.equals, and removeAll drops every equal copy.
            List<KdsLockKey> added = new ArrayList<>(newKeys);
            added.removeAll(oldKeys);
            increasedKeys.addAll(added);
            trace("# increased keys: %s", ByteCodec.listToString(increasedKeys));
            // 旧 key 中新 key 没有的
            decreasedKeys.clear();
            // Decreased is old minus the part of old that is also in new; for the example above
            // that is {A}. With duplicates, old {A, A} and new {A} keep both copies in kept, so
            // nothing counts as removed.
            List<KdsLockKey> kept = new ArrayList<>(oldKeys);
            kept.retainAll(newKeys);
            List<KdsLockKey> removed = new ArrayList<>(oldKeys);
            removed.removeAll(kept);
            decreasedKeys.addAll(removed);
            trace("# decreased keys: %s", ByteCodec.listToString(decreasedKeys));
            // When nothing differs, nothing is posted. ML2 locks still replace their local keys of
            // this type with the keys read, and schedule sync follows either way. Otherwise the
            // diff is posted and KeySyncCallback takes over.
            if (increasedKeys.size() == 0 && decreasedKeys.size() == 0) {
                trace("# Local keys were not changed!");
                if (lock.isDeviceML2()) {
                    replaceKeys(KdsLockKey.getSourceType(args[0]));
                }
                syncKeySchedules(BaseLockSession.this);
                return;
            }
            trace("# Updating keys to cloud ...");
            ByteCodec.deviceApi.postKeys(lock.getDid(), lock.getDeviceID(), increasedKeys, decreasedKeys,
                    new KeySyncCallback(this, args));
        }
    };

    public BaseLockSession(KdsLock lock, ILockConnecter.IConnectCallback connectCallback,
                           ILockConnecter.INotifyCallback notifyCallback) {
        // The task fields are initialized right after this super call, so each task sees
        // connectionManager and lock as LockConnection set them.
        super(lock, connectCallback, notifyCallback);
    }

    public static int findScheduleIndex(BaseLockSession session, KdsLockKey key) {
        // Picks the schedule slot for a key. A key whose schedule is not ALWAYS keeps its existing
        // ID. For an ALWAYS key on a non-ML2 lock, the first null entry of pickLockKeySchedules
        // wins: [s0, null, s2] gives 1, and an array with no null gives -1. On ML2 locks the key's
        // own index serves as the ID.
        Schedule schedule = key.getSchedule(session.lock.getExt().getTimeZone());
        if (schedule.getType() == Schedule.TYPE_ALWAYS) {
            if (!session.lock.isDeviceML2()) {
                Schedule[] schedules = session.lock.pickLockKeySchedules();
                for (int i = 0; i < schedules.length; i++) {
                    if (schedules[i] == null) {
                        session.trace("We found an idel schedule ID " + i);
                        return i;
                    }
                }
                return -1;
            }
            return key.getIndex();
        }
        return schedule.getId();
    }

    public static void fillInfo(BaseLockSession session) {
        // Copies the lock's cached state into the session result, posts any extra info to the
        // cloud without a callback, and finishes. The result must already be an AlfredLockInfo;
        // otherwise the session fails with INTERNAL_ERROR.
        if (session.getResult() instanceof AlfredLockInfo) {
            AlfredLockInfo info = (AlfredLockInfo) session.getResult();
            info.setSystemID(session.lock.getExt().getSystemIDString());
            info.setModelNumber(session.lock.getExt().getModelNumber());
            info.setSerialNumber(session.lock.getDeviceID());
            info.setFirmwareRevision(session.lock.getExt().getFirmwareVer());
            info.setHardwareRevision(session.lock.getExt().getHardwareVer());
            info.setSoftwareRevision(session.lock.getExt().getSoftwareVer());
            info.setStatus(session.lock.getStatus());
            info.setInsideDeadLock(session.lock.getExt().isInsideLock());
            info.setInitialMasterPinCode(session.lock.getExt().isInitialAdminCodes());
            info.setAutoLock(session.lock.getExt().isAutoLock());
            info.setAwayMode(session.lock.getExt().isAwayMode());
            info.setPowerSaveMode(session.lock.getExt().isPowerSave());
            info.setVoice(session.lock.getExt().getVoice());
            info.setLanguage(session.lock.getExt().getLanguage());
            info.setBatteryPower(session.lock.getExt().getBattery());
            // The extra info post is made only when the map exists and has at least one entry.
            if (session.extraInfo != null && session.extraInfo.size() > 0) {
                ByteCodec.deviceApi.postInfo(session.lock.getDid(), session.lock.getDeviceID(), session.extraInfo, null);
            }
            session.finish();
        } else {
            session.error("WTF?!");
            session.fail(AlfredError.INTERNAL_ERROR);
        }
    }

    public static void applyLocalKeySchedules(BaseLockSession session) {
        // Each slot i of the local schedules is matched against every local key. A null slot
        // clears the schedule of any key whose schedule ID is i, and a filled slot gives its
        // schedule to every key equal to the slot's key. Example: [null, K] clears keys with
        // schedule ID 0 and sets K's schedule on keys equal to K. A null array changes nothing.
        KdsLockKey[] schedules = session.lock.getLocalKeySchedules();
        // 如果有本地周期
        if (schedules != null) {
            for (int i = 0; i < schedules.length; i++) {
                for (KdsLockKey key : session.lock.getExt().getKeys()) {
                    if (schedules[i] == null) {
                        if (key.getScheduleID() == i) {
                            key.clearSchedule();
                        }
                    } else if (key.equals(schedules[i])) {
                        key.setSchedule(schedules[i].getSchedule(session.lock.getExt().getTimeZone()));
                    }
                }
            }
        }
    }

    public static void syncKeySchedules(final BaseLockSession session) {
        // ML2 locks always upload the schedules carried by newKeys. Other locks upload the local
        // schedule list only when compareKeySchedules returns false; otherwise the session
        // finishes here.
        session.trace("# Sync lock key schedules ...");
        if (session.lock.isDeviceML2()) {
            session.trace("# Updating ML2 key schedules to cloud ...");
            ByteCodec.deviceApi.postKeySchedule(session.lock.getDid(), session.lock.getDeviceID(), session.newKeys,
                    new CloudResponseCallback(session));
        } else if (!session.lock.compareKeySchedules()) {
            session.trace("# Updating key schedules to cloud ...");
            ByteCodec.deviceApi.postKeySchedule(session.lock.getDid(), session.lock.getDeviceID(),
                    session.lock.getLocalKeySchedulesList(), new CloudUpdateCallback(session));
        } else {
            session.warn("# Local key schedules are not changed!");
            session.finish();
        }
    }

    /**
     * 用从锁上读到的 key 替换该类型的本地 key
     */
    public final void replaceKeys(int sourceType) {
        // The keys of this source type are removed before newKeys are added, and the list is
        // sorted last because the new keys are appended at the end. newKeys must be non-null, so
        // checkLockKeysTask has to have run.
        lock.getExt().removeKeys(sourceType);
        lock.getExt().getKeys().addAll(newKeys);
        lock.getExt().sortKeys();
    }

    public void addKeySchedule(final AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType codeType,
                               int codeIndex, String fromHM, String toHM, boolean[] week) {
        // An illegal index fails at once with REQUEST_ILLEGAL_PARAMETER and runs no task.
        if (!lock.isLegalKeyIndex(codeType, codeIndex)) {
            error("Illegal codeIndex %d!!!", codeIndex);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }
        // The caller's callback may be null, so it is checked on both paths; success is reported
        // as resolveLock(true).
        AlfredCallback<Void, AlfredError> mCallback = new AlfredCallback<Void, AlfredError>() {
            @Override
            public void onFail(AlfredError error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }

            @Override
            public void onSucc(Void data) {
                if (callback != null) {
                    callback.onSucc(resolveLock(true));
                }
            }
        };
        // The args are stored before any branch, so addKeyScheduleTask has them whether it runs
        // now or after an inquiry. The boolean week array is wrapped in a BitArray, whose size
        // decides between weekly and period.
        addKeyScheduleTask.args = new Object[]{codeType, codeIndex, fromHM, toHM, new BitArray(week)};
        // The task runs at once only when the key is known locally and either the lock is ML2 or
        // local schedules exist. In both other cases keys are inquired from the lock first, with
        // the same task and wrapper.
        if (lock.pickUpKey(KdsLockKey.getSourceType(codeType), codeIndex) == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeIndex);
            inquireKeys(codeType, addKeyScheduleTask, mCallback);
        } else if (lock.isDeviceML2() || lock.getLocalKeySchedules() != null) {
            schedule(addKeyScheduleTask, null, mCallback);
            runTask();
        } else {
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
            inquireKeys(codeType, addKeyScheduleTask, mCallback);
        }
    }

    public final <P> void inquireKeys(AlfredLock.CodeType codeType, VarargsTask<P> task,
                                      final AlfredCallback<Void, AlfredError> callback) {
        // Queues checkLockKeysTask with the code type converted by KdsLockKey.getCodeType, then
        // starts the queue. On success it waits 500 ms and posts a DeferredCallbackTask holding
        // this answer, which carries the next task and the callback. On failure the error object
        // is cast to AlfredError, so a different type would throw ClassCastException.
        schedule(checkLockKeysTask, null, new SystemIdTask(task, callback) {
            @Override
            public void onFail(Object o) {
                if (callback != null) {
                    callback.onFail((AlfredError) o);
                }
            }

            @Override
            public void onSucc(Object o) {
                postTask(500, new DeferredCallbackTask(this));
            }
        }, new Integer[]{KdsLockKey.getCodeType(codeType)});
        runTask();
    }

    // -------------------------------------------------------------------------
    // Holders: the callbacks of a task reach the session through the task.
    // -------------------------------------------------------------------------
    public abstract class Step<P> extends VarargsTask<P> {
        /**
         * Both fields point to the enclosing session, so a callback given a task can reach the
         * session through either.
         */
        public final BaseLockSession session = BaseLockSession.this;
        public final BaseLockSession owner = BaseLockSession.this;
    }

    /**
     * These subclasses add no members. Each one only names a task and fixes its argument type; the
     * task bodies are in the anonymous classes above.
     */
    public abstract class BaseInfoTask extends Step<Boolean> {}
    public abstract class ParameterHandler extends Step<Boolean> {}
    public abstract class SystemIdStep extends Step<Void> {}
    public abstract class AddKeyStep extends Step<KdsLockKey> {}
    public abstract class ModelNumberTask extends Step<Void> {}
    public abstract class FirmwareRevTask extends Step<Void> {}
    public abstract class HardwareRevTask extends Step<Void> {}
    public abstract class SoftwareRevTask extends Step<Void> {}
    public abstract class SetInsideLockOperation extends Step<Boolean> {}
    public abstract class SetAutoLockOperation extends Step<Boolean> {}
    public abstract class AwayModeTask extends Step<Boolean> {}
    public abstract class PowerSaveModeTask extends Step<Boolean> {}
    public abstract class CheckAdminCodeOperation extends Step<String> {}
    public abstract class AddLockPinCodeOperation extends Step<String> {}
    public abstract class SetVoiceOperation extends Step<AlfredLockInfo.Voice> {}
    public abstract class SetLanguageOperation extends Step<AlfredLockInfo.Language> {}
    public abstract class SetTimeOperation extends Step<Void> {}
    public abstract class ListHandler extends Step<Void> {}
    public abstract class LockHandler extends Step<AlfredLock.Operation> {}
    public abstract class RetryHandler extends Step<String> {}
    public abstract class ConnectionHolder extends Step<String> {}
    public abstract class ReadKeyStep extends Step<KdsLockKey> {}
    public abstract class ClearScheduleStep extends Step<KdsLockKey> {}
    public abstract class MaxKeyTask extends Step<Integer> {}
    public abstract class KeyScheduleTask extends Step<Integer> {}
    public abstract class KeySyncTask extends Step<Integer> {}

    /**
     * Answer of a key inquiry that runs a deferred task afterwards (see DeferredCallbackTask).
     */
    public abstract class SystemIdTask implements AlfredCallback {
        /**
         * Holds the enclosing session, for code that has only this answer.
         */
        public final BaseLockSession session = BaseLockSession.this;
        /**
         * Holds the task passed to inquireKeys, kept for when the inquiry succeeds.
         */
        public final VarargsTask<?> arguments;
        /**
         * Holds the caller's wrapped callback. It may be null, and the failure path in inquireKeys
         * checks for that.
         */
        public final AlfredCallback<Void, AlfredError> callback;

        public SystemIdTask(VarargsTask<?> arguments, AlfredCallback<Void, AlfredError> callback) {
            this.arguments = arguments;
            this.callback = callback;
        }
    }
}
