/*
 * Reads the stored keys and the key schedules out of a lock over Bluetooth and hands the collected
 * KdsLockKey list to one InquiryCallback. startInquiry either passes the work to
 * connection.checkLockCodes or, for ML2 models, reads the keys in rounds of up to 20. In each
 * round, every frame is parsed into a key, and a finished round is stopped before the next one is
 * queued. startScheduleInquiry probes five schedule slots one at a time on a 500 ms chain, guarded
 * by a 30 s timeout, and for DB1 models with at least one schedule it runs a second pass that
 * fetches each filled slot's user key. Both flows share the static settings, keys and callback,
 * and callback is nulled after its first result.
 */
package com.elrifen.library.device;

import android.os.SystemClock;

import com.elrifen.library.R;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.lock.BleManager;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class LockInquiry extends BaseComponent {

    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully built
     * instance.
     */
    public static volatile LockInquiry instance;
    public final BleManager connection;
    /**
     * Receives one result per inquiry; each reporting path here nulls it afterwards, so a later
     * frame, failure or timeout finds null and stays silent.
     */
    public InquiryCallback callback;

    /**
     * Static and overwritten by every getInstance call, so the latest caller's values apply to the
     * single shared instance, including any inquiry already running.
     */
    public static String model;
    public static TimeZone timeZone;
    public static byte codeType;

    /**
     * Creates the one instance lazily under a class lock, then always replaces the static
     * settings, even when the instance already existed.
     */
    public static LockInquiry getInstance(
            String deviceModel, TimeZone tz, byte type) {
        if (null == instance) {
            synchronized (LockInquiry.class) {
                if (null == instance) {
                    instance = new LockInquiry();
                }
            }
        }

        model = deviceModel;
        timeZone = tz;
        codeType = type;

        return instance;
    }

    public LockInquiry() {
        connection = BleManager.getInstance();
    }

    /**
     * Ends a key inquiry with success: logs the time since startInquiry, posts stopTask and hands
     * over the keys gathered so far, which may be fewer than the lock reported.
     */
    public static void finish(LockInquiry that) {
        that.trace("Inquiry done! [cost %d ms]",
                SystemClock.elapsedRealtime() - that.startTime);

        // Stop reading
        that.postTask(that.stopTask);

        if (null != that.callback) {
            that.callback.onSucc(that.keys);
            that.callback = null;
        }
    }

    // --------------------------------------------------------------------------------------------

    public int totalKeys, readKeys;
    /**
     * Paging state for the ML2 flow: round counts requests, expectCount is how many frames the
     * current round should deliver, and nextStart is the first key position requested.
     */
    public int round, expectCount, nextStart;
    public long startTime, roundStartTime;
    public List<KdsLockKey> keys;

    /**
     * Starts a fresh key inquiry; keys and startTime are reset, so a previous inquiry's results
     * are dropped.
     */
    public void startInquiry(InquiryCallback cb) {
        trace("Inquiry will start for %s", model);
        callback = cb;
        keys = new ArrayList<>();
        startTime = SystemClock.elapsedRealtime();

        if (AlfredLockModel.isDeviceML2(model)) {
            // -1 marks an unknown total, which makes the first readNextKeys call ask from position
            // 1 for 20 entries.
            totalKeys = -1;
            readKeys = 0;
            round = 0;
            expectCount = 0;
            nextStart = 1;
            roundStartTime = 0;
            readNextKeys();
        }
        else {
            // Start keys iterator
            connection.checkLockCodes(codeType, new LockKeysCallback(this));
        }
    }

    /**
     * Posted 500 ms after a finished round, so the next request follows the stopTask posted just
     * before it.
     */
    public final Runnable nextRoundTask = new Runnable() {
        public void run() {
            readNextKeys();
        }
    };

    /**
     * Works out the window for the next round and requests it. Example with 45 keys: round 1 asks
     * from 1 for 20; round 2 uses nextStart 21 and expectCount min(25, 20) = 20; round 3 uses
     * nextStart 41 and expectCount min(5, 20) = 5.
     */
    public final void readNextKeys() {
        if (totalKeys == -1) {
            trace("We don't know how many keys in the lock");
            nextStart = 1;
            expectCount = 20;
        }
        else {
            trace("Inquiry progress [%d / %d (%d keys left)]",
                    readKeys, totalKeys, totalKeys - readKeys);
            nextStart += 20;
            expectCount = Math.min(totalKeys - readKeys, 20);
        }
        ++round;
        roundStartTime = SystemClock.elapsedRealtime();

        // Read next keys
        trace("[Round%d] We will read lock keys start from %d , expect %d entries totally ...",
                round, nextStart, expectCount);
        connection.startCheckingLockCodes(codeType, nextStart, 254, expectCount, new AlfredCallback() {
            public void onFail(Object obj) {
                AlfredError error = (AlfredError) obj;
                // BLE_REQUEST_NOT_FOUND is treated as the end of the key list, so the inquiry
                // succeeds with the keys read so far.
                if (error == AlfredError.BLE_REQUEST_NOT_FOUND) {
                    finish(LockInquiry.this);
                }
                else {
                    // Handle exception
                    postTask(stopTask);
                    if (null != callback) {
                        callback.onFail(error);
                        callback = null;
                    }
                }
            }

            public void onSucc(Object obj) {
                byte[] data = (byte[]) obj;
                if (!isKeyFrameComplete(data)) {
                    warn("[Round%d] Incomplete key frame", round);
                    // Routed through onFail with REQUEST_FAILED, so a short frame stops the whole
                    // inquiry as a failure instead of being skipped.
                    onFail(AlfredError.REQUEST_FAILED);
                    return;
                }
                trace("[Round%d] recive data: %s", round, ByteCodec.bytesToHex(data));
                // Byte 5 holds the zero-based position of this frame within the round; byte 4,
                // read below, holds the lock's total key count.
                int headCount = data[5] & 0xFF;
                trace("[Round%d] progress [%d / %d]", round, headCount + 1, expectCount);

                // Parse and build a lock key
                KdsLockKey lockKey = new KdsLockKey();
                lockKey.setType(KdsLockKey.getSourceType(data[6]));
                lockKey.setIndex(data[7] & 0xFF);
                // Byte 8 equal to 1 flags an attached schedule whose ID is the key index. Byte 9
                // picks its kind: 0 gives a period (type 3) with timestamps at offsets 10 and 14,
                // and 1 gives a weekly schedule (type 2) with a weekday mask at 10, a start from
                // bytes 11-12 and an end from bytes 13-14. Any other value leaves the schedule
                // fields unset.
                if (data[8] == 1) {
                    lockKey.setScheduleID(data[7] & 0xFF);
                    if (data[9] == 0) {
                        lockKey.setScheduleType(3);
                        lockKey.setStart(String.valueOf(LockFrameUtils.readTimestamp(data, 10)));
                        lockKey.setEnd(String.valueOf(LockFrameUtils.readTimestamp(data, 14)));
                    }
                    if (data[9] == 1) {
                        lockKey.setScheduleType(2);
                        lockKey.setWeekdays(Schedule.getWeekdays(data[10]));
                        lockKey.setStart(ByteCodec.getString(R.string.shared_key_schedule_time_tmpl,
                                new Object[]{data[11], data[12]}));
                        lockKey.setEnd(ByteCodec.getString(R.string.shared_key_schedule_time_tmpl,
                                new Object[]{data[13], data[14]}));
                    }
                }
                trace("[Round%d] recive key: {%s, %s}", round,
                        lockKey.printName(), lockKey.showSchedule(timeZone));
                keys.add(lockKey);

                // For example, with expectCount 5, the frame with headCount 4 closes the round.
                boolean isDone = headCount + 1 >= expectCount;   // +1 for difference between count and index
                if (isDone)
                    trace("[Round%d] Inquiry done! [cost %d ms]",
                            round, SystemClock.elapsedRealtime() - roundStartTime);

                // Update total progress
                totalKeys = data[4] & 0xFF;
                // totalKeys is refreshed from every frame, so from the second round on
                // readNextKeys uses the lock's count instead of the -1 marker.
                trace("Total progress [%d / %d]", ++readKeys, totalKeys);

                // Reaching the lock's total ends the inquiry at once, even mid-round. Otherwise a
                // finished round stops the reading and queues the next round, and an unfinished
                // one waits for more frames.
                if (readKeys == totalKeys) {
                    trace("No left keys in the lock");
                    finish(LockInquiry.this);
                } else if (isDone) {
                    postTask(stopTask);
                    postTask(500, nextRoundTask);
                } else {
                    trace("[Round%d] Waiting next package ...", round);
                }
            }
        });
    }

    /**
     * Shared by finish, failures and round ends; it only tells the connection to stop the ongoing
     * code reading.
     */
    public final Runnable stopTask = new Runnable() {
        public void run() {
            connection.stopCheckingLockCodes(); // Stop reading in background
        }
    };

    /**
     * Checks that the frame is long enough for the offsets the parser reads. It needs 10 bytes to
     * reach byte 9, 18 for a period frame (timestamps at 10 and 14 run through byte 17) and 15 for
     * a weekly frame (through byte 14). Null fails, and frames without a schedule pass at 10
     * bytes.
     */
    private static boolean isKeyFrameComplete(byte[] data) {
        if (null == data || data.length < 10)
            return false;
        if (data[8] == 1 && data[9] == 0)
            return data.length >= 18;
        if (data[8] == 1 && data[9] == 1)
            return data.length >= 15;
        return true;
    }

    /**
     * Besides the length, requires the slot number in byte 4 to be below keys.size(), which is 5
     * during a schedule inquiry, so the later keys.set cannot go out of range.
     */
    private boolean isScheduleFrameValid(byte[] data, int minLength) {
        return null != data && data.length >= minLength
                && (data[4] & 0xFF) < keys.size();
    }

    // --------------------------------------------------------------------------------------------

    public int scheduleIndex;

    /**
     * Turns keys into five null slots that are filled by slot number, starts the probe chain after
     * 500 ms and arms timeoutTask for 30 s.
     */
    public void startScheduleInquiry(InquiryCallback cb) {
        trace("Inquiry schedules start!");
        callback = cb;
        keys = new ArrayList<>(Collections.<KdsLockKey>nCopies(5, null));
        startTime = SystemClock.elapsedRealtime();

        scheduleIndex = 0;
        postTask(500, checkScheduleTask);
        postTask(30000L, timeoutTask);
    }

    public final Runnable checkScheduleTask = new Runnable() {
        public void run() {
            // After slot 4 the first pass ends. Only a DB1 lock with at least one schedule goes on
            // to fetchKeyTask, with scheduleIndex back at 0; every other case succeeds with the
            // slots as they are, null entries included.
            if (scheduleIndex == 5) {
                trace("# The maximum number of schedules (%d) has been reached", 5);
                int count = 0;
                for (KdsLockKey key : keys)
                    if (null != key) {
                        ++count;
                    }
                trace("# Now, we got %d schedules", count);

                if (count > 0 && AlfredLockModel.Model_DB1.equals(model)) {
                    scheduleIndex = 0;
                    postTask(fetchKeyTask);
                }
                else {
                    removePostTask(timeoutTask);
                    if (null != callback)
                        callback.onSucc(keys);
                    callback = null;
                }
                return;
            }

            if (connection.isConnected()) {
                trace("# Checking No.%d schedule ...", scheduleIndex);
                // Both callbacks given here advance scheduleIndex and re-post this task 500 ms
                // later, on success or failure.
                connection.checkLockSchedule(scheduleIndex, weeklyCallback, periodCallback);
            }
            else {
                // A lost connection ends the inquiry as a failure, and the timeout is cancelled
                // first so it does not report a second time.
                warn("Current bluetooth connection was disconnected!");
                removePostTask(timeoutTask);
                if (null != callback)
                    callback.onFail(AlfredError.REQUEST_FAILED);
                callback = null;
            }
        }
    };

    /**
     * Reports REQUEST_TIMEOUT if the pass has not finished within 30 s; the null check keeps it
     * silent when a result was already delivered.
     */
    public final Runnable timeoutTask = new Runnable() {
        public void run() {
            error("# Check lock key schedules timeout!");
            if (null != callback) {
                callback.onFail(AlfredError.REQUEST_TIMEOUT);
                callback = null;
            }
        }
    };

    public final AlfredCallback<byte[], AlfredError> weeklyCallback
            = new AlfredCallback<byte[], AlfredError>() {
        // A failed slot is not fatal: the post-increment inside the log call moves scheduleIndex
        // on before the next probe is queued.
        public void onFail(AlfredError error) {
            warn("# No.%d weekly schedule check fail(\"%s\")",
                    scheduleIndex++, error.toDescription());
            trace("# We will check No.%d schedule ...", scheduleIndex);
            postTask(500, checkScheduleTask);
        }

        // Weekly frame layout: byte 4 is the slot, 5 the key index, 6 the key source type, 7 the
        // weekday mask, 8-9 the start and 10-11 the end, hence the 12-byte minimum. The key is
        // stored under the slot given in the frame, not under scheduleIndex.
        public void onSucc(byte[] data) {
            if (!isScheduleFrameValid(data, 12)) {
                onFail(AlfredError.REQUEST_FAILED);
                return;
            }
            trace("# No.%d weekly schedule success return %s",
                    scheduleIndex, ByteCodec.bytesToHex(data));

            // Save schedule lock user key data
            KdsLockKey key = new KdsLockKey();
            key.setIndex(data[5] & 0xFF);
            key.setType(KdsLockKey.getSourceType(data[6]));
            key.setScheduleID(data[4] & 0xFF);
            key.setScheduleType(2);
            key.setWeekdays(Schedule.getWeekdays(data[7]));
            key.setStart(ByteCodec.getString(R.string.shared_key_schedule_time_tmpl,
                    new Object[]{data[8], data[9]}));
            key.setEnd(ByteCodec.getString(R.string.shared_key_schedule_time_tmpl,
                    new Object[]{data[10], data[11]}));
            keys.set(data[4] & 0xFF, key);

            trace("# We will check No.%d schedule ...", ++scheduleIndex);
            postTask(500, checkScheduleTask);
        }
    };

    public final AlfredCallback<byte[], AlfredError> periodCallback
            = new AlfredCallback<byte[], AlfredError>() {
        public void onFail(AlfredError error) {
            warn("# No.%d period schedule check fail(\"%s\")",
                    scheduleIndex++, error.toDescription());
            trace("# We will check No.%d schedule ...", scheduleIndex);
            postTask(500, checkScheduleTask);
        }

        // Period frame: same header as the weekly one, with start and end timestamps read at
        // offsets 7 and 11, so it needs 15 bytes.
        public void onSucc(byte[] data) {
            if (!isScheduleFrameValid(data, 15)) {
                onFail(AlfredError.REQUEST_FAILED);
                return;
            }
            trace("# No.%d period schedule success return %s",
                    scheduleIndex, ByteCodec.bytesToHex(data));

            // Save schedule lock user key data
            KdsLockKey key = new KdsLockKey();
            key.setIndex(data[5] & 0xFF);
            key.setType(KdsLockKey.getSourceType(data[6]));
            key.setScheduleID(data[4] & 0xFF);
            key.setScheduleType(3);
            key.setStart(String.valueOf(LockFrameUtils.readTimestamp(data, 7)));
            key.setEnd(String.valueOf(LockFrameUtils.readTimestamp(data, 11)));
            keys.set(data[4] & 0xFF, key);

            trace("# We will check No.%d schedule ...", ++scheduleIndex);
            postTask(500, checkScheduleTask);
        }
    };

    /**
     * Second pass for DB1 locks, walking slots 0 to 4. Empty slots are skipped at once, without
     * the 500 ms delay. For a filled slot it asks the lock for the user key by the schedule's code
     * type and key index, without changing scheduleIndex or posting anything itself. When the
     * index reaches 5, it cancels the timeout and reports the slots.
     */
    public final Runnable fetchKeyTask = new Runnable() {
        @Override
        public void run() {
            if (scheduleIndex == 5) {
                int count = 0;
                for (KdsLockKey key : keys)
                    if (null != key) {
                        ++count;
                    }
                trace("# Finally, we got %d schedules", count);
                removePostTask(timeoutTask);
                if (null != callback) {
                    callback.onSucc(keys);
                    callback = null;
                }
                return;
            }

            // 1. Skip null schedule
            KdsLockKey schedule = keys.get(scheduleIndex);
            if (null == schedule) {
                trace("# We will check No.%d schedule ...", ++scheduleIndex);
                postTask(fetchKeyTask);
                return;
            }

            // 2. Request for the lock user key of the schedule
            connection.getLockUserKey(KdsLockKey.getCodeType(schedule.getType()), schedule.getIndex(),
                    new ScheduleCheckCallback(LockInquiry.this));
        }
    };

    // --------------------------------------------------------------------------------------------

    public interface InquiryCallback extends AlfredCallback<Object, Object> {

        void onProgress(int total, int progress);
    }
}
