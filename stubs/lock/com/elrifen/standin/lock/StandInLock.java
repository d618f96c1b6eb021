// Stand-in for the maker's Bluetooth LE door lock itself: its identity, its state and its answers to the 20-byte
// request and reply frames and their commands, encrypted with the project's own key and frame code (KeyHolder,
// LockFrameUtils, JNIUtils).
package com.elrifen.standin.lock;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.lock.KeyHolder;
import com.elrifen.library.lock.LockFrameUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * One lock. {@link #handle} is its command entry for a lock reached through its bridge (plain frames);
 * over Bluetooth, LockLink passes every written frame to {@link #answer} and notifies the frames it returns.
 * Fields are public so that tests and the other stand-ins can read its state.
 */
public final class StandInLock {
    /** Functions reported by base info: PIN, card, fingerprint, remote, away, RTC, auto lock, inside lock, BT power save, report API. */
    static final int FUNCTIONS = 0x0001 | 0x0002 | 0x0004 | 0x0008 | 0x0010 | 0x0020 | 0x0200 | 0x4000 | 0x8000 | 0x80000;
    /** Commands the lock answers with data frames only (the app routes them to its notify listeners). */
    static final List<Integer> DATA_COMMANDS = Arrays.asList(0x04, 0x0A, 0x0C, 0x11, 0x12, 0x17, 0x19, 0x1C);
    static final int OK = 0, NOT_AUTHORIZED = 0x7E, UNSUPPORTED = 0x81, INVALID_FIELD = 0x85, DUPLICATE = 0x8A,
            NOT_FOUND = 0x8B, DENIED = 0x93, UNSUPPORTED_ATTRIBUTE = 0x86;

    public final String deviceId, mac, name, model, firmware, hardware, software;
    public final byte[] systemId;
    /** sessionKey = password1, lockKey = password2 (new at each bind), secondaryKey = password3 (handed out by auth). */
    public final KeyHolder keys = new KeyHolder();
    public String masterCode;

    public boolean locked = true, insideLock, autoLock, awayMode, powerSave;
    public int voice = 1, battery = 80, reportApi;
    public String language = "en";
    /** Seconds the lock's clock runs ahead of the phone's local time (set by 0x06 id 3). */
    public long clockOffset;
    /** Codes by wire type << 8 | index. */
    public final Map<Integer, Code> codes = new TreeMap<>();
    /** Five schedule slots; an ML2 lock keeps one a code, in the slot of the code's index (any index a code may have). */
    public final Schedule[] schedules;
    /** Newest first. */
    public final LinkedList<Record> records = new LinkedList<>();
    public boolean connected, authorised;
    /** Result code of the last command (0 = done). */
    public int lastResult;
    private byte reportTsn;

    public StandInLock(String deviceId, String mac, String name, String model, String firmware, String hardware,
                       String software, byte[] systemId, byte[] password1, byte[] password2, byte[] password3, String masterCode) {
        this.deviceId = deviceId;
        this.mac = mac;
        this.name = name;
        this.model = model;
        this.firmware = firmware;
        this.hardware = hardware;
        this.software = software;
        this.systemId = systemId;
        this.masterCode = masterCode;
        this.schedules = new Schedule["ML2".equals(model) ? Math.max(maxKeys(2), maxKeys(3)) : 5];
        keys.sessionKey = password1;
        keys.lockKey = password2;
        keys.secondaryKey = password3;
    }

    public static final class Code {
        public final int type, index;
        public final String value;
        public int role;

        Code(int type, int index, String value) {
            this.type = type;
            this.index = index;
            this.value = value;
        }
    }

    /** Slot of a weekly (mask, hh:mm-hh:mm) or period (start-end, lock-local seconds) schedule of one code. */
    public static final class Schedule {
        public final int type, index, mask, startHour, startMinute, endHour, endMinute;
        public final boolean weekly;
        public final long start, end;

        Schedule(int type, int index, boolean weekly, byte[] p, long start, long end) {
            this.type = type;
            this.index = index;
            this.weekly = weekly;
            this.mask = weekly ? p[3] & 0x7F : 0;
            this.startHour = weekly ? p[4] : 0;
            this.startMinute = weekly ? p[5] : 0;
            this.endHour = weekly ? p[6] : 0;
            this.endMinute = weekly ? p[7] : 0;
            this.start = start;
            this.end = end;
        }
    }

    /** A record as the lock keeps it: event id (RecordType), user type (key source, 0x67 = app), key index, lock time. */
    public static final class Record {
        public final int event, type, index;
        public final long time;

        Record(int event, int type, int index, long time) {
            this.event = event;
            this.type = type;
            this.index = index;
            this.time = time;
        }

        byte[] toBytes() {
            byte[] t = LockFrameUtils.timestampToBytes(time);
            return new byte[]{(byte) event, (byte) type, (byte) index, 0, 0, t[0], t[1], t[2], t[3]};
        }
    }

    /** The lock's clock: the phone's local time (as the app sends it) plus what setting 3 moved it by. */
    public long now() {
        return LockFrameUtils.localTimeSeconds() + clockOffset;
    }

    /** The command entry for a lock reached through its bridge: one plain request frame in, the lock's plain frames out. */
    public List<byte[]> handle(byte[] frame) {
        return answer(frame, false);
    }

    synchronized void connected(boolean up) {
        connected = up;
        authorised = false;
    }

    /**
     * Answers one frame: a status frame ([4] = result), then any follow-ups (0x08 keys, operation report); data
     * commands are answered by their data frames alone, failures by one plain frame of the command with the code.
     * Over Bluetooth, commands other than heartbeat, bind and auth need the link authorised and data goes encrypted.
     */
    synchronized List<byte[]> answer(byte[] frame, boolean overBle) {
        List<byte[]> out = new ArrayList<>();
        if (frame == null || frame.length != 20 || frame[3] == 0) return out; // the app's ACKs carry command 0
        byte tsn = frame[1];
        int cmd = frame[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 4, 20);
        if (frame[0] == 1) {
            byte[] key = keys.buildKeyBlock(frame[3]);
            p = key == null ? null : LockFrameUtils.decryptBytes(p, key);
        }
        int rc;
        if (p == null || checksum(p) != frame[2]) {
            rc = NOT_AUTHORIZED;
        } else if (overBle && !authorised && cmd != 0xAA && cmd != 0x13 && cmd != 0x01) {
            rc = NOT_AUTHORIZED;
        } else {
            rc = command(tsn, cmd, p, overBle, out);
        }
        lastResult = rc;
        if (rc != OK) {
            out.clear();
            out.add(status(tsn, cmd, rc));
        } else if (!DATA_COMMANDS.contains(cmd)) {
            out.add(0, status(tsn, cmd, OK));
        }
        return out;
    }

    private int command(byte tsn, int cmd, byte[] p, boolean overBle, List<byte[]> out) {
        switch (cmd) {
            case 0xAA: // heartbeat
                return OK;
            case 0x13: { // bind with the master code: a new password2 goes out encrypted with password1
                String code = new String(p, 1, Math.min(p[0] & 0xFF, 15), StandardCharsets.US_ASCII);
                if (!code.equals(masterCode)) return INVALID_FIELD;
                keys.lockKey = new byte[4];
                new SecureRandom().nextBytes(keys.lockKey);
                out.add(frame(tsn, 0x08, bytes(0, keys.lockKey), keys.buildKeyBlock((byte) 0x13)));
                return OK;
            }
            case 0x01: // auth with the system id under password1+password2: password3 goes out
                if (!Arrays.equals(Arrays.copyOf(p, 8), systemId)) return NOT_AUTHORIZED;
                authorised = true;
                out.add(frame(tsn, 0x08, bytes(0, keys.secondaryKey), keys.buildKeyBlock((byte) 0x01)));
                return OK;
            case 0x12: { // base info
                int states = 0x40 | (locked ? 0 : 0x03) | (insideLock ? 0 : 0x04) | (autoLock ? 0x80 : 0)
                        | (awayMode ? 0x100 : 0) | (powerSave ? 0 : 0x200) | (reportApi == 1 ? 0x2000 : 0);
                byte[] lang = Arrays.copyOf(language.getBytes(StandardCharsets.US_ASCII), 2);
                out.add(data(tsn, 0x12, bytes(le(FUNCTIONS), le(states), voice, lang, battery,
                        LockFrameUtils.timestampToBytes(now())), overBle));
                return OK;
            }
            case 0x17: // parameter 0x83: auto lock as its set value (0 on, 1 off)
                if (p[0] != (byte) 0x83) return UNSUPPORTED_ATTRIBUTE;
                out.add(data(tsn, 0x17, bytes(0, 0x83, autoLock ? 0 : 1), overBle));
                return OK;
            case 0x06:
                return setting(p);
            case 0x02:
                return operate(p, overBle, out);
            case 0x03:
                return code(p);
            case 0x09: { // user type of a code: 1 = scheduled user
                Code c = codes.get(key(p[0], p[1]));
                if (c == null) return NOT_FOUND;
                c.role = p[2];
                return OK;
            }
            case 0x0A: {
                Code c = codes.get(key(p[0], p[1]));
                if (c == null) return NOT_FOUND;
                out.add(data(tsn, 0x0A, bytes(c.type, c.index, c.role), overBle));
                return OK;
            }
            case 0x0B: // weekly schedule [sid, type, index, mask, sh, sm, eh, em]
            case 0x0E: { // period schedule [sid, index, type, start, end]
                boolean weekly = cmd == 0x0B;
                int type = p[weekly ? 1 : 2] & 0xFF, index = p[weekly ? 2 : 1] & 0xFF;
                if ((p[0] & 0xFF) >= schedules.length) return INVALID_FIELD;
                if (!codes.containsKey(key(type, index))) return NOT_FOUND;
                schedules[p[0]] = new Schedule(type, index, weekly, p,
                        weekly ? 0 : LockFrameUtils.readTimestamp(p, 3), weekly ? 0 : LockFrameUtils.readTimestamp(p, 7));
                return OK;
            }
            case 0x0D:
            case 0x10: // delete a schedule [sid, type]
                if ((p[0] & 0xFF) >= schedules.length || schedules[p[0]] == null) return NOT_FOUND;
                schedules[p[0]] = null;
                return OK;
            case 0x0C: { // read a schedule slot: 0x0C weekly, 0x0F period
                Schedule s = (p[0] & 0xFF) < schedules.length ? schedules[p[0]] : null;
                if (s == null) return NOT_FOUND;
                out.add(s.weekly
                        ? data(tsn, 0x0C, bytes(p[0], s.index, s.type, s.mask, s.startHour, s.startMinute, s.endHour, s.endMinute), overBle)
                        : data(tsn, 0x0F, bytes(p[0], s.index, s.type, LockFrameUtils.timestampToBytes(s.start),
                        LockFrameUtils.timestampToBytes(s.end)), overBle));
                return OK;
            }
            case 0x11: { // key bitmap of one type: [6] most keys, [7..19] slots MSB first
                byte[] map = new byte[13];
                List<Code> list = codesOf(p[0]);
                for (Code c : list) if (c.index < 104) map[c.index / 8] |= (byte) (0x80 >> (c.index % 8));
                out.add(data(tsn, 0x11, bytes(p[0], list.size(), maxKeys(p[0] & 0xFF), map), overBle));
                return OK;
            }
            case 0x1C: { // key list (ML2) [type, first (1-based), 0xFE, count]: one frame a key, NOT_FOUND past the end
                List<Code> list = codesOf(p[0]);
                int from = Math.max((p[1] & 0xFF) - 1, 0), count = Math.min(p[3] & 0xFF, list.size() - from);
                if (count <= 0) return NOT_FOUND;
                for (int i = 0; i < count; i++) {
                    Code c = list.get(from + i);
                    Schedule s = scheduleOf(c);
                    byte[] when = s == null ? new byte[0] : s.weekly
                            ? new byte[]{1, (byte) s.mask, (byte) s.startHour, (byte) s.startMinute, (byte) s.endHour, (byte) s.endMinute}
                            : Arrays.copyOf(bytes(0, LockFrameUtils.timestampToBytes(s.start), LockFrameUtils.timestampToBytes(s.end)), 9);
                    out.add(data(tsn, 0x1C, bytes(list.size(), i, c.type, c.index, s == null ? 0 : 1, when), overBle));
                }
                return OK;
            }
            case 0x04: { // unlock records (non-ML2) [start, end], at least one frame
                List<Record> unlocks = new ArrayList<>();
                for (Record r : records) if (r.event == 0x04) unlocks.add(r);
                int end = Math.min(p[1] & 0xFF, unlocks.size() - 1);
                for (int i = p[0] & 0xFF; i <= end; i++) {
                    Record r = unlocks.get(i);
                    out.add(data(tsn, 0x04, bytes(unlocks.size(), i - (p[0] & 0xFF), 0x01, r.type, 0x02, r.index,
                            LockFrameUtils.timestampToBytes(r.time)), overBle));
                }
                if (out.isEmpty()) out.add(data(tsn, 0x04, bytes(unlocks.size()), overBle));
                return OK;
            }
            case 0x19: { // records (ML2) [1, 3, start LE16, end LE16]: total and index LE16, then the 9-byte record
                int end = Math.min((p[4] & 0xFF) | (p[5] & 0xFF) << 8, records.size() - 1);
                for (int i = (p[2] & 0xFF) | (p[3] & 0xFF) << 8; i <= end; i++)
                    out.add(data(tsn, 0x19, bytes(0, le2(records.size()), le2(i), 0, records.get(i).toBytes()), overBle));
                if (out.isEmpty()) out.add(data(tsn, 0x19, bytes(0, le2(records.size())), overBle));
                return OK;
            }
            default:
                return UNSUPPORTED;
        }
    }

    /** 0x06 [id, length, value…]; auto lock and away mode arrive inverted, as the app writes them. */
    private int setting(byte[] p) {
        int v = p[2] & 0xFF;
        switch (p[0] & 0xFF) {
            case 1:
                language = new String(p, 2, Math.min(p[1] & 0xFF, 14), StandardCharsets.US_ASCII);
                return OK;
            case 2:
                voice = v;
                return OK;
            case 3:
                clockOffset = LockFrameUtils.readTimestamp(p, 2) - LockFrameUtils.localTimeSeconds();
                return OK;
            case 4:
                autoLock = v == 1;
                return OK;
            case 5:
                insideLock = v == 1;
                return OK;
            case 6:
                awayMode = v == 0;
                return OK;
            case 7:
                powerSave = v == 1;
                return OK;
            case 0x81:
                reportApi = v;
                return OK;
            default:
                return INVALID_FIELD;
        }
    }

    /** 0x02 [0 open | 1 close, 4, 0, 0] from the app, or [0, 1, 0, length, PIN] at the keypad's rules; then a report. */
    private int operate(byte[] p, boolean overBle, List<byte[]> out) {
        int type = 0x67, index = 0;
        if (p[1] == 1) {
            String pin = new String(p, 4, Math.min(p[3] & 0xFF, 12), StandardCharsets.US_ASCII);
            Code c = null;
            for (Code k : codesOf((byte) 1)) if (k.value.equals(pin)) c = k;
            if (c == null && !pin.equals(masterCode)) return INVALID_FIELD;
            if (c != null && !allowedNow(c)) return DENIED;
            type = 0;
            index = c == null ? 0xFE : c.index;
        } else if (p[1] != 4) {
            return INVALID_FIELD;
        }
        locked = p[0] == 1;
        Record r = record(locked ? 0x03 : 0x04, type, index);
        byte[] t = LockFrameUtils.timestampToBytes(r.time);
        if (++reportTsn == 0) ++reportTsn;
        out.add(reportApi == 1 ? data(reportTsn, 0x1A, bytes(r.toBytes()), overBle)
                : data(reportTsn, 0x05, bytes(1, type, locked ? 1 : 2, index, t), overBle));
        return OK;
    }

    /** 0x03 [op 1 add | 3 delete | 4 check, type, index, length, code…]; type 4 index 0xFF is the master code. */
    private int code(byte[] p) {
        int op = p[0], type = p[1] & 0xFF, index = p[2] & 0xFF, length = Math.min(p[3] & 0xFF, 12);
        String value = new String(p, 4, length, StandardCharsets.US_ASCII);
        if (type == 4 && index == 0xFF) {
            if (op == 4) return value.equals(masterCode) ? OK : INVALID_FIELD;
            if (op != 1 || length == 0) return INVALID_FIELD;
            masterCode = value;
            record(0x12, 0, 0xFE);
            return OK;
        }
        if (maxKeys(type) == 0 || index >= maxKeys(type) && !(op == 3 && index == 0xFF)) return INVALID_FIELD;
        switch (op) {
            case 1:
                if (type == 1 && length == 0) return INVALID_FIELD;
                for (Code c : codesOf((byte) type)) if (type == 1 && c.index != index && c.value.equals(value)) return DUPLICATE;
                codes.put(key(type, index), new Code(type, index, value));
                record(0x0E, KdsLockKey.getSourceType(type), index);
                return OK;
            case 3:
                if (index == 0xFF) {
                    for (Code c : codesOf((byte) type)) codes.remove(key(c.type, c.index));
                } else if (codes.remove(key(type, index)) == null) {
                    return NOT_FOUND;
                }
                record(0x0D, KdsLockKey.getSourceType(type), index);
                return OK;
            case 4: {
                Code c = codes.get(key(type, index));
                return c != null && c.value.equals(value) ? OK : INVALID_FIELD;
            }
            default:
                return INVALID_FIELD;
        }
    }

    /** A code with a schedule opens only inside it (weekly: day bit 0 = Sunday, hh:mm window; period: start-end). */
    private boolean allowedNow(Code c) {
        Schedule s = scheduleOf(c);
        if (s == null) return true;
        long now = now();
        if (!s.weekly) return s.start <= now && now <= s.end;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(now * 1000L);
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return (s.mask >> (cal.get(Calendar.DAY_OF_WEEK) - 1) & 1) == 1
                && s.startHour * 60 + s.startMinute <= minute && minute <= s.endHour * 60 + s.endMinute;
    }

    private Record record(int event, int type, int index) {
        Record r = new Record(event, type, index, now());
        records.addFirst(r);
        return r;
    }

    private Schedule scheduleOf(Code c) {
        for (Schedule s : schedules) if (s != null && s.type == c.type && s.index == c.index) return s;
        return null;
    }

    private List<Code> codesOf(byte type) {
        List<Code> list = new ArrayList<>();
        for (Code c : codes.values()) if (c.type == (type & 0xFF)) list.add(c);
        return list;
    }

    /** Most codes of a wire type: 1 PIN, 2 fingerprint, 3 card, 8 face; 0 = no such type. */
    static int maxKeys(int type) {
        return type == 1 ? 20 : type == 2 || type == 3 ? 100 : type == 8 ? 20 : 0;
    }

    private static int key(int type, int index) {
        return (type & 0xFF) << 8 | (index & 0xFF);
    }

    static byte checksum(byte[] p) {
        byte sum = 0;
        for (byte b : p) sum += b;
        return sum;
    }

    private static byte[] status(byte tsn, int cmd, int rc) {
        byte[] f = new byte[20];
        f[1] = tsn;
        f[3] = (byte) cmd;
        f[4] = (byte) rc;
        return f;
    }

    /** A data frame, encrypted over Bluetooth with the key the app uses for its command, plain through a bridge. */
    private byte[] data(byte tsn, int cmd, byte[] p, boolean overBle) {
        return frame(tsn, cmd, p, overBle ? keys.buildKeyBlock((byte) cmd) : null);
    }

    private static byte[] frame(byte tsn, int cmd, byte[] p, byte[] key) {
        byte[] f = new byte[20];
        f[1] = tsn;
        f[2] = checksum(p);
        f[3] = (byte) cmd;
        if (key != null) {
            f[0] = 1;
            p = JNIUtils.encryptPayload(p, key);
        }
        System.arraycopy(p, 0, f, 4, 16);
        return f;
    }

    /** A 16-byte payload of ints (one byte each) and byte arrays, zero-padded. */
    private static byte[] bytes(Object... parts) {
        byte[] p = new byte[16];
        int n = 0;
        for (Object o : parts) {
            if (o instanceof byte[]) {
                for (byte b : (byte[]) o) p[n++] = b;
            } else {
                p[n++] = ((Number) o).byteValue();
            }
        }
        return p;
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] le2(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }
}
