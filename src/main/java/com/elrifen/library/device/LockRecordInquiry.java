/*
 * Reads a lock's stored records over BLE in rounds of up to 20, keeps the valid ones as
 * AlfredLockRecord objects and hands them to the caller. fetchRecords resets state and calls
 * scheduleInquiry, which queues requestRecords. requestRecords registers a notify handler and
 * sends a range request, and each returned frame reaches legacyCallback or ml2RecordCallback
 * depending on the configured model. Those callbacks count frames and decide whether to request
 * another round or start a MergeThread. Its mergeRecords moves localRecords into cloudRecords and
 * delivers them through postTask.
 */
package com.elrifen.library.device;

import android.os.SystemClock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.AlfredLockRecordSet;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.lock.AckByte25Callback;
import com.elrifen.library.lock.AckByte4Callback;
import com.elrifen.library.lock.BleManager;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.lock.NotifyCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.RecordType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class LockRecordInquiry extends BaseComponent {

    /**
     * Created lazily by configure; volatile so that the double-checked lock there publishes a
     * fully built object.
     */
    public static volatile LockRecordInquiry instance = null;

    public final BleManager session;
    /**
     * The pending caller. It is non-null while a fetch runs, and deliverRecords or notifyFailure
     * clear it, so each fetch answers once.
     */
    public AlfredCallback<List<AlfredLockRecord>, AlfredError> callback;
    /**
     * The list handed to the caller. reset empties it and mergeRecords fills it from localRecords.
     */
    public final List<AlfredLockRecord> cloudRecords;
    /**
     * Records accepted from lock frames during the current fetch.
     */
    public final List<AlfredLockRecord> localRecords;

    /**
     * When true, both decoders drop records of type 103. These settings are static, so every
     * instance, including CloudRecordInquiry, reads the same values.
     */
    public static boolean skipAppCommands;
    public static String deviceModel;
    /**
     * Used only to format timestamps in log lines.
     */
    public static TimeZone timeZone;

    /**
     * Creates the shared instance on the first call and overwrites all three static settings on
     * every call. A later call therefore changes decoding for a fetch that is already running.
     */
    public static LockRecordInquiry configure(boolean skipAppCommands, String deviceModel, TimeZone timeZone) {
        if (instance == null) {
            synchronized (LockRecordInquiry.class) {
                if (instance == null) {
                    instance = new LockRecordInquiry();
                }
            }
        }
        LockRecordInquiry.skipAppCommands = skipAppCommands;
        LockRecordInquiry.deviceModel = deviceModel;
        LockRecordInquiry.timeZone = timeZone;
        return instance;
    }

    /**
     * Epoch seconds of the newest record the cloud already holds. 0 means none, which in effect
     * disables the early stop in the decoders.
     */
    public long cloudTime;
    /**
     * elapsedRealtime at the start of the latest round, used only for the cost figures in log
     * lines.
     */
    public long startTime;

    /**
     * Range of the current round, where endIndex = startIndex + roundSize - 1.
     */
    public int roundSize;
    public int startIndex;
    public int endIndex;
    /**
     * totalRecords stays -1 until the first frame reports the lock's count. receivedRounds starts
     * at -1 and is the number of frames received minus one, so receivedRounds + 1 is how many
     * records have been read.
     */
    public int totalRecords;
    public int receivedRounds;
    /**
     * Set once no more rounds should be requested. scheduleInquiry then merges instead of
     * requesting.
     */
    public boolean inquiryStopped;

    /**
     * Handles each command 4 frame for non-ML2 locks. requestRecords hands this object to both the
     * NotifyCallback and the AckByte4Callback.
     */
    public final AlfredCallback<byte[], AlfredError> legacyCallback
            = new AlfredCallback<byte[], AlfredError>() {
        @Override
        public void onFail(AlfredError error) {
            warn("Inquiry failed!(%s) [cost %d ms]",
                    error.toDescription(),
                    SystemClock.elapsedRealtime() - startTime);

            // A failed request still merges and delivers whatever was collected, instead of
            // failing the caller.
            new MergeThread().start();
        }
        @Override
        public void onSucc(byte[] data) {
            trace("This round inquiry result: %s", ByteCodec.bytesToHex(data));

            // After a stop, later frames are not decoded, but the counting below still runs for
            // them.
            if (inquiryStopped) {
                trace("# Inquiry handler stopped, skip!");
            } else {
                long localTime;

                // Frame layout used here: byte 4 is the total count, byte 5 is the position in the
                // round, bytes 6 to 9 are type, record code, source and extra byte, and the time
                // starts at offset 10.
                localTime = LockFrameUtils.readTimestamp(data, 10);
                trace("# Local record time : %d (%s)",
                        localTime,
                        LockFrameUtils.formatTimestamp(localTime,
                                "yyyy-MM-dd HH:mm:ss Z", timeZone));

                if (localTime <= 946684800) { /* 2000-01-01 00:00:00 */
                    warn("# Local record time is too earlier, skip!");
                } else {
                    trace("# Cloud time        : %d (%s)",
                            cloudTime,
                            LockFrameUtils.formatTimestamp(cloudTime,
                                    "yyyy-MM-dd HH:mm:ss Z", timeZone));

                    // With cloudTime 1700000000, a record at 1699999940 or earlier stops the read,
                    // while one at 1699999941 is kept. With cloudTime 0 the test needs a time at
                    // or below -60, which the check above already rules out.
                    if (localTime <= cloudTime - 60) {
                        // If no cloud time, cloudTime will be 0
                        inquiryStopped = true;
                        trace("# Local record time is earlier than cloud time, inquiry will stop!");
                    } else {
                        final long currentTime;

                        currentTime = LockFrameUtils.localTimeSeconds();
                        trace("# Current time      : %d (%s)",
                                currentTime,
                                LockFrameUtils.formatTimestamp(currentTime,
                                        "yyyy-MM-dd HH:mm:ss Z", timeZone));

                        // A record more than 86400 seconds after the phone's current time is
                        // dropped, but it does not stop the read.
                        if ((localTime - currentTime) > 1 * 24 * 60 * 60) { /* 1 day */
                            warn("# Local record time is later than the current time, skip!");
                        } else {
                            byte type;
                            byte record;
                            byte source;
                            byte extra;

                            type = data[6];
                            record = data[7];
                            source = data[8];
                            extra = data[9];

                            // Only type 0x01 with source 0x02 is decoded; anything else is logged
                            // and dropped.
                            if (type != 0x01) {
                                warn("Unsupported record type 0x%02X", type);
                            } else if (source == 0x02) {
                                final AlfredLockRecord entry;
                                boolean keep = true;

                                entry = new AlfredLockRecord();

                                switch (record) {
                                    // The (byte) cast is needed because the switch is on a signed
                                    // byte, whose range does not include the int 0xFF. For this
                                    // code the extra byte selects type 103, 104 or 105 instead of
                                    // giving an index.
                                    case (byte) 0xFF: {
                                        // The user ID byte tells the origin of the record
                                        switch (extra) {
                                            case 0x67: {
                                                // This break leaves only the inner switch; keep =
                                                // false then prevents the add below.
                                                if (skipAppCommands) {
                                                    trace("Skip record from app command");
                                                    keep = false;
                                                    break;
                                                }
                                                entry.setType(103);
                                                break;
                                            }
                                            case 0x68: {
                                                entry.setType(104);
                                                break;
                                            }
                                            case 0x69: {
                                                entry.setType(105);
                                                break;
                                            }
                                            default: {
                                                warn("Unknown UserID 0x%02X", extra);
                                                keep = false;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 0x00: {
                                        entry.setType(0);
                                        // The & 0xff mask turns the signed extra byte into 0 to
                                        // 255, so 0x80 gives index 128 rather than -128.
                                        entry.setIndex(extra & 0xff);
                                        break;
                                    }
                                    case 0x02: {
                                        entry.setType(2);
                                        break;
                                    }
                                    case 0x03: {
                                        entry.setType(3);
                                        entry.setIndex(extra & 0xff);
                                        break;
                                    }
                                    case 0x04: {
                                        entry.setType(4);
                                        entry.setIndex(extra & 0xff);
                                        break;
                                    }
                                    case 0x07: {
                                        entry.setType(7);
                                        entry.setIndex(extra & 0xff);
                                        break;
                                    }
                                    case 0x67: {
                                        if (skipAppCommands) {
                                            trace("Skip record from app command");
                                            keep = false;
                                            break;
                                        }
                                        entry.setType(103);
                                        break;
                                    }
                                    default: {
                                        warn("Unknown record source 0x%02X", extra);
                                        keep = false;
                                        break;
                                    }
                                }

                                // Only accepted entries receive the frame time and join
                                // localRecords.
                                if (keep) {
                                    entry.setTime(localTime);
                                    localRecords.add(entry);
                                }
                            } else {
                                warn("Unsupported record code 0x%02X", source);
                            }
                        }
                    }
                }
            }

            // Counting runs for every frame, including skipped or undecodable ones, so progress
            // tracks frames received rather than records kept.
            totalRecords = data[4] & 0xff;
            ++receivedRounds;

            trace("Total records inquiry progress [%d / %d (%d records left)]",
                    receivedRounds + 1, totalRecords, totalRecords - (receivedRounds + 1));

            // With totalRecords 45, the 45th frame brings receivedRounds to 44, so 45 - 45 = 0
            // ends the read.
            if ((totalRecords - (receivedRounds + 1)) <= 0) {
                trace("No left reocrds in the lock, inquiry will stop!");
                inquiryStopped = true;
            }

            // Ending the read removes the notify 4 handler and calls onWriteFinish for command 4.
            // It then merges on a new thread.
            if (inquiryStopped) {
                trace("Inquiry done [cost %d ms], try to sync to cloud ...",
                        SystemClock.elapsedRealtime() - startTime);
                roundSize = 0;
                session.debug("Stop watching records");
                session.transceiver.frameHandler.unregister((byte) 4);
                session.transceiver.onWriteFinish((byte) 4);
                new MergeThread().start();
            } else {
                int leftEntries;

                // Byte 5 plus one is compared with roundSize, so with roundSize 20 a frame
                // carrying 19 ends the round.
                leftEntries = (data[5] & 0xff) + 1;
                trace("This round records inquiry progress [%d / %d]", leftEntries, roundSize);

                // A frame that does not end the round leaves the handler registered for the next
                // frame.
                if (leftEntries == roundSize) {
                    trace("This round records inquiry done!");
                    roundSize = 0;
                    session.debug("Stop watching records");
                    session.transceiver.frameHandler.unregister((byte) 4);
                    session.transceiver.onWriteFinish((byte) 4);
                    scheduleInquiry();
                } else {
                    trace("This round records inquiry waiting next package ...");
                }
            }
        }
    };

    /**
     * Follows the same flow as legacyCallback for ML2 locks on command 25. Each frame carries a
     * 9-byte record at offset 10, parsed by the AlfredLockRecord constructor, and 2-byte counts.
     */
    public final AlfredCallback<byte[], AlfredError> ml2RecordCallback
            = new AlfredCallback<byte[], AlfredError>() {
        @Override
        public void onFail(AlfredError error) {
            warn("Inquiry failed!(%s) [cost %d ms]",
                    error.toDescription(),
                    SystemClock.elapsedRealtime() - startTime);

            new MergeThread().start();
        }
        @Override
        public void onSucc(byte[] data) {
            trace("This round inquiry result: %s", ByteCodec.bytesToHex(data));

            if (inquiryStopped) {
                trace("# Inquiry handler stopped, skip!");
            } else {
                final byte[] recordArray;

                recordArray = new byte[9];
                System.arraycopy(data, 10, recordArray, 0, recordArray.length);

                final AlfredLockRecord entry;

                entry = new AlfredLockRecord(recordArray);

                // Unknown records, and with skipAppCommands the unlock records of type 103, are
                // dropped before the time checks, so they can never trigger the cloud-time stop.
                if (entry.getRecordType() == RecordType.UNKNOWN) {
                    warn("# Unknown record!");
                } else if (skipAppCommands
                        && entry.getRecordType() == RecordType.UNLOCK_OBLIQUE
                        && entry.getType() == 103) {
                    trace("# Skip record from app command");
                } else {
                    long localTime;

                    localTime = entry.getTime();
                    trace("# Local record time : %d (%s)",
                            localTime,
                            LockFrameUtils.formatTimestamp(localTime,
                                    "yyyy-MM-dd HH:mm:ss Z", timeZone));

                    if (localTime <= 946684800) { /* 2000-01-01 00:00:00 */
                        warn("# Local record time is too earlier, skip!");
                    } else {
                        trace("# Cloud time        : %d (%s)",
                                cloudTime,
                                LockFrameUtils.formatTimestamp(cloudTime,
                                        "yyyy-MM-dd HH:mm:ss Z", timeZone));

                        // Same stop rule as legacyCallback: a record 60 or more seconds before
                        // cloudTime ends the read.
                        if (localTime <= cloudTime - 60) {
                            // If no cloud time, cloudTime will be 0
                            inquiryStopped = true;
                            trace("# Local record time is earlier than cloud time, inquiry will stop!");
                        } else {
                            final long currentTime;

                            currentTime = LockFrameUtils.localTimeSeconds();
                            trace("# Current time      : %d (%s)",
                                    currentTime,
                                    LockFrameUtils.formatTimestamp(currentTime,
                                            "yyyy-MM-dd HH:mm:ss Z", timeZone));

                            if ((localTime - currentTime) > 1 * 24 * 60 * 60) { /* 1 day */
                                warn("# Local record time is later than the current time, skip!");
                            } else {
                                localRecords.add(entry);
                            }
                        }
                    }
                }
            }

            final byte[] totalArray;

            totalArray = new byte[2];
            // Bytes 5 and 6 hold the lock's total record count, decoded by ByteCodec.bytesToShort.
            System.arraycopy(data, 5, totalArray, 0, totalArray.length);
            totalRecords = ByteCodec.bytesToShort(totalArray);
            ++receivedRounds;

            trace("Total records inquiry progress [%d / %d (%d records left)]",
                    receivedRounds + 1, totalRecords, totalRecords - (receivedRounds + 1));

            if ((totalRecords - (receivedRounds + 1)) <= 0) {
                trace("No left reocrds in the lock, inquiry will stop!");
                inquiryStopped = true;
            }

            if (inquiryStopped) {
                trace("Inquiry done [cost %d ms], try to sync to cloud ...",
                        SystemClock.elapsedRealtime() - startTime);
                roundSize = 0;
                session.debug("Stop getting records");
                session.transceiver.frameHandler.unregister((byte) 25);
                session.transceiver.onWriteFinish((byte) 25);
                new MergeThread().start();
            } else {
                short leftEntries;

                // totalArray is reused for bytes 7 and 8 once the total has been read. This value
                // is compared with endIndex, the last index requested, not with roundSize, so for
                // a round from 20 to 39 the frame reporting 39 ends it.
                System.arraycopy(data, 7, totalArray, 0, totalArray.length);
                leftEntries = ByteCodec.bytesToShort(totalArray);
                trace("This round records inquiry progress [No.%d / No.%d]", leftEntries, endIndex);

                if (leftEntries == endIndex) {
                    trace("This round records inquiry done!");
                    roundSize = 0;
                    session.debug("Stop getting records");
                    session.transceiver.frameHandler.unregister((byte) 25);
                    session.transceiver.onWriteFinish((byte) 25);
                    scheduleInquiry();
                } else {
                    trace("This round records inquiry waiting next package ...");
                }
            }
        }
    };

    /**
     * Takes the shared BleManager and calls reset, so the counters start in the unknown state.
     */
    public LockRecordInquiry() {
        super();

        session = BleManager.getInstance();

        callback = null;
        cloudRecords = new ArrayList<>();
        localRecords = new ArrayList<>();

        reset();
    }

    /**
     * Hands deliverRecords to postTask instead of calling it directly on the merging thread.
     */
    public void deliverAsync() {
        postTask(this::deliverRecords);
    }

    /**
     * Clears the callback after use so it fires once and fetchRecords can start again. The caller
     * gets its own copy, since the next fetch resets cloudRecords.
     */
    private void deliverRecords() {
        if (callback != null) {
            callback.onSucc(new ArrayList<>(cloudRecords));
            callback = null;
        }
    }

    /**
     * A second call while one is pending gets REQUEST_FAILED and leaves the running fetch
     * untouched. reset has to come before scheduleInquiry so that counters and lists from the
     * previous fetch do not carry over.
     */
    public void fetchRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        if (this.callback != null) {
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_FAILED);
            }
            return;
        }
        this.callback = callback;

        reset();
        scheduleInquiry();
    }

    /**
     * Called by CloudRecordCallback when the cloud step fails. It clears the callback so a later
     * fetch can start.
     */
    public void notifyFailure(AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
            callback = null;
        }
    }

    /**
     * Only localRecords pass through AlfredLockRecordSet.addRecords. Its returned collection is
     * appended to cloudRecords, which reset left empty.
     */
    public void mergeRecords() {
        trace("Now, we have %d local records", localRecords.size());
        cloudRecords.addAll(new AlfredLockRecordSet().addRecords(localRecords));
        trace("We got %d additional records", cloudRecords.size());

        deliverAsync();
    }

    /**
     * Starts each round. A stopped read goes straight to merging; otherwise requestRecords is
     * queued through postTask with 500.
     */
    public void scheduleInquiry() {
        if (inquiryStopped) {
            new MergeThread().start();
        } else {
            postTask(500, this::requestRecords);
        }
    }

    /**
     * totalRecords -1 makes the next requestRecords use a default round of 20, and receivedRounds
     * -1 makes it start at index 0. cloudTime is cleared too, so a subclass must set it after
     * reset.
     */
    public void reset() {
        cloudTime = 0;
        cloudRecords.clear();
        localRecords.clear();

        roundSize = 0;
        startIndex = 0;
        endIndex = 0;
        totalRecords = -1;
        receivedRounds = -1;
        inquiryStopped = false;
    }

    public final void requestRecords() {
        trace("Get local records start ...");
        startTime = SystemClock.elapsedRealtime();

        // The first round reads 0 to 19. With 45 records and 20 received, the next round is
        // min(25, 20) = 20 entries, 20 to 39, and then 5 entries, 40 to 44.
        if (totalRecords == -1) {
            trace("We don't know how many records in the lock");
            roundSize = 20;
        } else {
            int leftRecords;

            leftRecords = totalRecords - (receivedRounds + 1);
            trace("Total records: %d, to be acquired records: %d", totalRecords, leftRecords);
            roundSize = Math.min(leftRecords, 20);
        }

        startIndex = receivedRounds + 1;
        endIndex = startIndex + roundSize - 1;

        trace("We will read lock records start from %d to %d, %d entries totally",
                startIndex, endIndex, roundSize);

        // The model decides the command, the frame layout and the decoder.
        if (AlfredLockModel.isDeviceML2(deviceModel)) {
            session.debug("Start getting records ...");
            session.trace("# Register notify 0x%02X", (byte) 25);
            // The notify handler is registered before the request is sent, so frames that follow
            // the ack already have a handler.
            session.transceiver.frameHandler.register((byte) 25,
                    new NotifyCallback(session, ml2RecordCallback));

            // Frame: 0x01, 0x03, start index (2 bytes), end index (2 bytes)
            byte[] frame = new byte[16];
            Arrays.fill(frame, (byte) 0);
            frame[0] = 1;
            frame[1] = (byte) 3;
            // Each index is written as 2 bytes through ByteCodec.shortToBytes.
            System.arraycopy(ByteCodec.shortToBytes((short) startIndex), 0, frame, 2, 2);
            System.arraycopy(ByteCodec.shortToBytes((short) endIndex), 0, frame, 4, 2);
            session.request((byte) 25, frame, 20000,
                    new AckByte25Callback(session, ml2RecordCallback));
        } else {
            session.debug("Records inquiry running ...");
            session.trace("# Request 0x%02X, register notify 0x%02X", (byte) 4, (byte) 4);
            session.transceiver.frameHandler.register((byte) 4,
                    new NotifyCallback(session, legacyCallback));

            // Frame: start index, end index (1 byte each)
            byte[] frame = new byte[16];
            Arrays.fill(frame, (byte) 0);
            // Each cast keeps only the low 8 bits of the index, so 20 is sent as 0x14.
            frame[0] = (byte) startIndex;
            frame[1] = (byte) endIndex;
            session.request((byte) 4, frame, 20000,
                    new AckByte4Callback(session, legacyCallback));
        }
    }

    /**
     * Runs mergeRecords on a new thread. For CloudRecordInquiry its overriding mergeRecords runs
     * here, so the upload call is made from this thread.
     */
    public class MergeThread extends Thread {
        @Override
        public void run() {
            mergeRecords();
        }
    }
}
