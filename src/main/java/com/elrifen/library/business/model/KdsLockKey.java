/*
 * Models one credential slot on a smart lock, identified by type and index, with its value and an
 * optional schedule, plus static tables that translate between the lock's source numbers, app-side
 * code-type numbers, the AlfredLock enums and the Schedule type constants. Period schedules are
 * kept in lock-local seconds: setSchedule adds a time zone's raw offset to UTC bounds and
 * getSchedule subtracts it, with getTimeZone finding the zone through the device store. Equality
 * and hashing use only type and index, so a key stands for its slot in sets and maps. Names and
 * type labels come from string resources through ByteCodec.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.R;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredLock;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * 智能门锁 : 键值对象类
 */
public class KdsLockKey implements Serializable {
    public static final String TAG = KdsLockKey.class.getSimpleName();

    /* 序列化标识 */
    public static final long serialVersionUID = -1560960234158234703L;

    /**
     * @param type : 键值源
     * @return : {@link AlfredLock.CodeType}
     */
    public static AlfredLock.CodeType convertCodeType(int type) {
        // The cast keeps only the low eight bits, so 259 is treated as 3 and returns ACCESS_CARD;
        // any source other than 0, 3, 4 or 7 falls through to KEYPAD.
        switch ((byte) type) {
            case 0: {
                return AlfredLock.CodeType.KEYPAD;
            }
            case 7: {
                return AlfredLock.CodeType.FACE_ID;
            }
            case 3: {
                return AlfredLock.CodeType.ACCESS_CARD;
            }
            case 4: {
                return AlfredLock.CodeType.FINGERPRINT;
            }
        }
        return AlfredLock.CodeType.KEYPAD;
    }

    /**
     * @param type : 键值源
     * @return : 键值类型
     */
    public static int getCodeType(int type) {
        // Source to code-type table: 3 stays 3, 4 becomes 2, 7 becomes 8, and every other source,
        // including 0, becomes 1. getSourceType reverses it, so 4 goes to 2 and back to 4, while
        // an unlisted source such as 5 comes back as 0.
        switch ((byte) type) {
            case 3: {
                return 3;
            }
            case 4: {
                return 2;
            }
            case 7: {
                return 8;
            }
        }
        return 1;
    }

    /**
     * @param type : {@link AlfredLock.CodeType}
     * @return : 键值类型
     */
    public static int getCodeType(AlfredLock.CodeType type) {
        // Same numbering as the int overload but keyed by enum; KEYPAD and any constant not listed
        // give 1.
        switch (type) {
            case ACCESS_CARD: {
                return 3;
            }
            case FINGERPRINT: {
                return 2;
            }
            case FACE_ID: {
                return 8;
            }
        }
        return 1;
    }

    /**
     * @param type : 键值类型
     * @return : 键值源
     */
    public static int getSourceType(int type) {
        // Reverse of getCodeType: 2 gives 4, 8 gives 7, 3 gives 3, and anything else, including 1,
        // gives 0, the source that convertCodeType reads as KEYPAD.
        switch ((byte) type) {
            case 2: {
                return 4;
            }
            case 8: {
                return 7;
            }
            case 3: {
                return 3;
            }
        }
        return 0;
    }

    /**
     * @param type : {@link AlfredLock.CodeType}
     * @return : 键值源
     */
    public static int getSourceType(AlfredLock.CodeType type) {
        // Enum form of the same reverse table; constants not listed map to source 0.
        switch (type) {
            case FINGERPRINT: {
                return 4;
            }
            case FACE_ID: {
                return 7;
            }
            case ACCESS_CARD: {
                return 3;
            }
        }
        return 0;
    }

    /**
     * @param type : {@link AlfredLock.CodeSchedule}
     * @return : 键值日程表类型
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public static int convertScheduleType(AlfredLock.CodeSchedule type) {
        // Any constant not listed falls back to TYPE_ALWAYS, the same result an unmatched int gets
        // from the reverse overload.
        switch (type) {
            case ALWAYS: {
                return Schedule.TYPE_ALWAYS;
            }
            case WEEKLY: {
                return Schedule.TYPE_WEEKLY;
            }
            case PERIOD: {
                return Schedule.TYPE_PERIOD;
            }
        }
        return Schedule.TYPE_ALWAYS;
    }

    /**
     * @param type : 键值日程表类型
     * @return : {@link AlfredLock.CodeSchedule}
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public static AlfredLock.CodeSchedule convertScheduleType(int type) {
        // TYPE_ALWAYS has no case of its own; it and every unlisted int, such as a stored 0, land
        // on the ALWAYS default.
        switch (type) {
            case Schedule.TYPE_WEEKLY: {
                return AlfredLock.CodeSchedule.WEEKLY;
            }
            case Schedule.TYPE_PERIOD: {
                return AlfredLock.CodeSchedule.PERIOD;
            }
        }
        return AlfredLock.CodeSchedule.ALWAYS;
    }

    /**
     * @param id : 设备ID
     * @return : 获取指定智能门锁的时区
     */
    public static TimeZone getTimeZone(String id) {
        // When the lock is not in the device store the JVM default zone is used, so period bounds
        // are then shifted by that zone's offset instead of the lock's.
        KdsLock kdsLock = DeviceStoreProxy.getInstance().delegate.findKdsLock(id);
        return kdsLock == null ? TimeZone.getDefault() : kdsLock.getExt().getTimeZone();
    }

    /**
     * @param type      : 键值类型
     * @param seqNumber : 键值序列号
     * @return : 打印指定键值名称 {@link KdsLockKey#printName}
     */
    public static String printName(byte type, int seqNumber) {
        // For type 0, sequence numbers 254, 252 and 250 pick the administrator, disposable and
        // temporary strings; other PIN numbers and all type 7, 3 and 4 slots fill their template
        // with the number, e.g. type 4 with 12 formats the fingerprint template with 12. Unknown
        // types give the common blank resource.
        switch (type) {
            case 0: {
                switch (seqNumber) {
                    case 254: {
                        return ByteCodec.getString(R.string.lock_pin_key_administrator);
                    }
                    case 252: {
                        return ByteCodec.getString(R.string.lock_pin_key_disposable);
                    }
                    case 250: {
                        return ByteCodec.getString(R.string.temporary_key);
                    }
                    default: {
                        return ByteCodec.getString(R.string.lock_pin_key_tmpl, new Object[]{seqNumber});
                    }
                }
            }
            case 7: {
                return ByteCodec.getString(R.string.lock_face_id_tmpl, new Object[]{seqNumber});
            }
            case 3: {
                return ByteCodec.getString(R.string.lock_access_card_tmpl, new Object[]{seqNumber});
            }
            case 4: {
                return ByteCodec.getString(R.string.lock_fingerprint_tmpl, new Object[]{seqNumber});
            }
        }
        return ByteCodec.getString(R.string.common_blank);
    }

    /**
     * @param type : 键值类型
     * @return : 打印指定键值类型名称 {@link KdsLockKey#printType}
     */
    public static String printType(byte type) {
        // Unlike printName, an unknown type returns an empty literal rather than the blank
        // resource.
        switch (type) {
            case 0: {
                return ByteCodec.getString(R.string.lock_pin_key);
            }
            case 7: {
                return ByteCodec.getString(R.string.lock_face_id);
            }
            case 3: {
                return ByteCodec.getString(R.string.lock_access_card);
            }
            case 4: {
                return ByteCodec.getString(R.string.lock_fingerprint);
            }
        }
        return "";
    }

    /**
     * @param tz      : 时区
     * @param object1 : 键值对象1
     * @param object2 : 键值对象2
     * @return : 判断指定 KdsLockKey 的日程表信息是否相同
     */
    public static boolean scheduleEquals(TimeZone tz, KdsLockKey object1, KdsLockKey object2) {
        // Two nulls count as equal and a single null as different; otherwise both keys are
        // expanded in the same zone and compared through Schedule.equals, so period bounds are
        // compared after the offset has been removed.
        if (object1 == null && object2 == null) {
            return true;
        } else if ((object1 == null && object2 != null) || (object1 != null && object2 == null)) {
            return false;
        } else {
            return object1.getSchedule(tz).equals(object2.getSchedule(tz));
        }
    }

    @SuppressWarnings("unused")
    private void debug(String format) {
    }

    private void debug(String format, Object... args) {
        String.format(Locale.getDefault(), format, args);
    }

    /* 键值类型 */
    @SerializedName("type")
    public int type;

    /* 索引 */
    @SerializedName("index")
    public int index;

    /* 键值的值 */
    @SerializedName("value")
    public String value;

    /* 日程表ID */
    @SerializedName("scheduleid")
    public int scheduleID;

    /* 日程表类型 */
    @SerializedName("scheduletype")
    public int scheduleType;

    /* 周 */
    @SerializedName("week")
    public int[] weekdays;

    /* 开始时间 */
    @SerializedName("start")
    public String start;

    /* 结束时间 */
    @SerializedName("end")
    public String end;

    /* 是否为新创建的对象 */
    @SuppressWarnings("CanBeFinal")
    @Expose(serialize = false, deserialize = false)
    public boolean isNew;

    /**
     * A new key starts with no schedule: ID -1, TYPE_ALWAYS, seven zero weekday entries and empty
     * start and end; type and index stay 0 and value stays null.
     */
    public KdsLockKey() {
        clearSchedule();
    }

    /**
     * 智能门锁 : 键值对象类
     */
    public KdsLockKey(KdsLockKey object) {
        // Copies each field through its getter and marks the copy as not new; the weekdays array
        // is the same instance as the source's, so changing its entries affects both keys.
        this.type = object.getType();
        this.index = object.getIndex();
        this.value = object.getValue();
        this.scheduleID = object.getScheduleID();
        this.scheduleType = object.getScheduleType();
        this.weekdays = object.getWeekdays();
        this.start = object.getStart();
        this.end = object.getEnd();
        this.isNew = false;
    }

    /**
     * 清除键值对象相关的日程表
     */
    public void clearSchedule() {
        this.scheduleID = -1;
        this.scheduleType = Schedule.TYPE_ALWAYS;
        // Seven zero entries; getSchedule passes this array to Schedule.getWeekdays.
        this.weekdays = new int[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        this.start = "";
        this.end = "";
    }

    @Override
    public boolean equals(Object obj) {
        // Two keys are equal when type and index match, whatever their value or schedule, which
        // agrees with hashCode; any other object falls back to Object identity.
        if (obj instanceof KdsLockKey) {
            KdsLockKey object = (KdsLockKey) obj;
            return (this.type == object.getType() && this.index == object.getIndex());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * @return : 结束时间
     */
    public String getEnd() {
        return end;
    }

    /**
     * @return : 键值索引
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param id : 设备ID
     * @return : 获取键值日程表
     */
    public Schedule getSchedule(String id) {
        // Resolves the zone through getTimeZone first, so an unknown device ID yields a schedule
        // in the default zone.
        return getSchedule(getTimeZone(id));
    }

    /**
     * @param tz : 指定时区
     * @return : 获取键值日程表
     */
    public Schedule getSchedule(TimeZone tz) {
        Schedule schedule = new Schedule(tz);
        schedule.setId(scheduleID);
        // A stored schedule type of 0 is read as TYPE_ALWAYS.
        schedule.setType(scheduleType == 0 ? Schedule.TYPE_ALWAYS : scheduleType);
        schedule.setWeekdays(Schedule.getWeekdays(weekdays));

        /* 修正时间 */
        if (this.scheduleType == Schedule.TYPE_PERIOD) {
            // Period bounds are stored as lock-local seconds; subtracting the zone's raw offset
            // gives UTC seconds. For UTC+8 the offset is 28800, so a stored start of 1700028800
            // becomes 1700000000. getRawOffset ignores daylight saving, so the shift is the same
            // all year.
            long offset = schedule.getTimeZone().getRawOffset() / 1000;
            debug("# Lock TimeZone offset seconds: %d", offset);

            /* 修正开始时间 */
            long _start = Long.parseLong(start);
            debug("# Start time: %d (UTC time: %d)", _start, (_start - offset));
            // Long.parseLong throws NumberFormatException when start or end is empty or not
            // numeric, as after clearSchedule, so a period type needs numeric bounds.
            schedule.setStart(String.valueOf((_start - offset)));

            /* 修正结束时间 */
            long _end = Long.parseLong(end);
            debug("# End time: %d (UTC time: %d)", _end, (_end - offset));
            schedule.setEnd(String.valueOf((_end - offset)));
        } else {
            // Weekly and always schedules pass start and end through unchanged.
            schedule.setStart(start);
            schedule.setEnd(end);
        }
        return schedule;
    }

    /**
     * @return : 日程表ID
     */
    public int getScheduleID() {
        return scheduleID;
    }

    /**
     * @return : 日程表类型
     */
    public int getScheduleType() {
        return scheduleType;
    }

    /**
     * @return : 开始时间
     */
    public String getStart() {
        return start;
    }

    /**
     * @return : 键值类型
     */
    public int getType() {
        return type;
    }

    /**
     * @return : 键值值
     */
    public String getValue() {
        return value;
    }

    /**
     * @return : 周
     */
    public int[] getWeekdays() {
        return weekdays;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, so equal keys hash alike.
        return Objects.hash(type, index);
    }

    /**
     * @return : 是否为新创建的对象
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * @return : 打印键值名称
     */
    public String printName() {
        // The index serves as the sequence number, so index 254 on a type 0 key prints the
        // administrator name.
        return printName((byte) type, index);
    }

    /**
     * @return : 打印键值类型名称
     */
    public String printType() {
        return printType((byte) type);
    }

    /**
     * @param end : 结束时间
     */
    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * @param index : 键值索引
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @param isNew : 是否为新创建的对象
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * @param schedule : 键值日程表
     */
    public void setSchedule(Schedule schedule) {
        // Inverse of getSchedule: saving a schedule here and reading it back in the same zone
        // returns the same bounds.
        scheduleID = schedule.getId();
        scheduleType = schedule.getType();
        weekdays = Schedule.getWeekdays(schedule.getWeekdays());

        /* 修正时间 */
        if (schedule.getType() == Schedule.TYPE_PERIOD) {
            // Adds the raw offset to turn UTC seconds into lock-local seconds: with UTC+8, a start
            // of 1700000000 is stored as 1700028800.
            long offset = schedule.getTimeZone().getRawOffset() / 1000;
            debug("# Lock TimeZone offset seconds: %d", offset);

            /* 修正开始时间 */
            long _start = Long.parseLong(schedule.getStart());
            debug("# Start time: %d (UTC time: %d)", (_start + offset), _start);
            start = String.valueOf((_start + offset));

            /* 修正结束时间 */
            long _end = Long.parseLong(schedule.getEnd());
            debug("# End time: %d (UTC time: %d)", (_end + offset), _end);
            end = String.valueOf((_end + offset));
        } else {
            start = schedule.getStart();
            end = schedule.getEnd();
        }
    }

    /**
     * @param id : 日程表ID
     */
    public void setScheduleID(int id) {
        this.scheduleID = id;
    }

    /**
     * @param type : 日程表类型
     */
    public void setScheduleType(int type) {
        this.scheduleType = type;
    }

    /**
     * @param start : 开始时间
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * @param type : 键值类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param value : 键值值
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @param weekdays : 周
     */
    public void setWeekdays(int[] weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * @param id : 设备ID
     * @return : 显示日程表
     */
    public String showSchedule(String id) {
        // Uses the lock's zone from the device store; the overload below takes the zone directly.
        return getSchedule(id).getScheduleString();
    }

    /**
     * @param tz : 指定时区
     * @return : 显示日程表
     */
    public String showSchedule(TimeZone tz) {
        return getSchedule(tz).getScheduleString();
    }

    @Override
    public String toString() {
        // Prints only the identifying pair, e.g. {3, 5} for type 3, index 5.
        return "{" + this.type + ", " + this.index + "}";
    }
}
