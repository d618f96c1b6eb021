/*
 * Serializable schedule whose type selects always, weekly or period. Weekdays are kept as seven
 * 0/1 ints, and the static helpers convert between that form, boolean arrays and a 7-bit byte
 * mask, where array index i maps to bit i. For a period, start and end are epoch-second strings;
 * for weekly they are used as given. getScheduleString renders the schedule as localized text,
 * formatting periods in the stored time zone.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.R;
import com.elrifen.library.device2.ByteCodec;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class Schedule implements Serializable {

    public static final long serialVersionUID = -8887224220271563439L;

    public static final int TYPE_ALWAYS = 1;
    public static final int TYPE_WEEKLY = 2;
    public static final int TYPE_PERIOD = 3;

    /**
     * A null zone falls back to the JVM default, so getScheduleString has a zone to format with
     * unless setTimeZone later stores null.
     */
    public Schedule(TimeZone timeZone) {
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    /**
     * Bit i of the mask becomes element i, and bit 7 is ignored. Example: mask 0x05 gives
     * {1,0,1,0,0,0,0}.
     */
    public static int[] getWeekdays(byte mask) {
        return new int[] {
                (0x01 & mask),
                (0x01 & (mask >> 1)),
                (0x01 & (mask >> 2)),
                (0x01 & (mask >> 3)),
                (0x01 & (mask >> 4)),
                (0x01 & (mask >> 5)),
                (0x01 & (mask >> 6)),
        };
    }

    /**
     * A null array or one whose length is not 7 yields seven zeros rather than an exception.
     */
    public static int[] getWeekdays(boolean[] weekdays) {
        return weekdays != null && weekdays.length == 7 ? new int[]{
                (weekdays[0] ? 1 : 0),
                (weekdays[1] ? 1 : 0),
                (weekdays[2] ? 1 : 0),
                (weekdays[3] ? 1 : 0),
                (weekdays[4] ? 1 : 0),
                (weekdays[5] ? 1 : 0),
                (weekdays[6] ? 1 : 0)
        } : new int[] { 0, 0, 0, 0, 0, 0, 0 };
    }

    /**
     * Only an exact 1 becomes true, so a stray 2 reads as false. A null array or a wrong length
     * gives all false.
     */
    public static boolean[] getWeekdays(int[] ints) {
        return ints != null && ints.length == 7 ? new boolean[]{
                (ints[0] == 1),
                (ints[1] == 1),
                (ints[2] == 1),
                (ints[3] == 1),
                (ints[4] == 1),
                (ints[5] == 1),
                (ints[6] == 1),
        } : new boolean[] { false, false, false, false, false, false, false };
    }

    /**
     * This is the inverse of getWeekdays(byte): element i sets bit i, so
     * {true,false,true,false,false,false,false} gives 0x05. The highest bit used is 6, so the byte
     * stays positive, at most 0x7F.
     */
    public static byte getWeekdaysMask(boolean[] weekdays) {
        return weekdays != null && weekdays.length == 7 ? ((byte) (
                ((weekdays[0] ? 1 : 0) << 0) |
                        ((weekdays[1] ? 1 : 0) << 1) |
                        ((weekdays[2] ? 1 : 0) << 2) |
                        ((weekdays[3] ? 1 : 0) << 3) |
                        ((weekdays[4] ? 1 : 0) << 4) |
                        ((weekdays[5] ? 1 : 0) << 5) |
                        ((weekdays[6] ? 1 : 0) << 6))) : ((byte) 0);
    }

    /**
     * Compares the type and then, depending on it, the start and end strings and the weekday
     * flags; id and timeZone take no part. A type outside the three constants compares unequal,
     * and a non-Schedule argument goes to Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Schedule) {
            Schedule schedule = ((Schedule) obj);
            if (schedule.getType() != type) {
                return false;
            }
            switch (schedule.getType()) {
                case TYPE_ALWAYS:
                    return true;

                case TYPE_PERIOD:
                    return schedule.getStart().equals(start) &&
                            schedule.getEnd().equals(end);

                // Weekdays are compared as boolean arrays, so any int value other than 1 counts as
                // off on both sides.
                case TYPE_WEEKLY:
                    return schedule.getStart().equals(start) &&
                            schedule.getEnd().equals(end) &&
                            Arrays.equals(schedule.getWeekdays(), getWeekdays(weekdays));

                default:
                    return false;
            }
        }
        return super.equals(obj);
    }

    public int id = -1;
    public int type = TYPE_ALWAYS;
    public int[] weekdays = new int[] { 0, 0, 0, 0, 0, 0, 0 };
    public String start = "";
    public String end = "";
    public TimeZone timeZone;

    public String getEnd() {
        return end;
    }

    public int getId() {
        return id;
    }

    /**
     * The result starts as the forever text, so an always type, an unknown type or a period whose
     * strings fail to parse all return it.
     */
    public String getScheduleString() {
        String schedule = ByteCodec.getString(R.string.shared_key_schedule_forever);
        switch (type) {
            case TYPE_PERIOD:
                try {
                    // The strings hold epoch seconds; for example "3600" becomes Date(3600000),
                    // one hour after the epoch.
                    Date start = new Date(Long.parseLong(this.start) * 1000);
                    Date end = new Date(Long.parseLong(this.end) * 1000);
                    SimpleDateFormat format = new SimpleDateFormat(ByteCodec.getString(R.string.shared_key_schedule_format), ByteCodec.getLocale());
                    // Formatting in the schedule's own zone rather than the JVM default keeps the
                    // shown times in the zone stored with the schedule.
                    format.setTimeZone(timeZone);
                    schedule = ByteCodec.getString(R.string.shared_key_schedule_period_tmpl, new Object[]{format.format(start), format.format(end)});
                } catch (NumberFormatException e) {
                    // nothing
                }
                break;

            case TYPE_WEEKLY:
                // Weekly start and end are inserted as stored, without parsing, after the day
                // description.
                schedule = ByteCodec.getString(R.string.shared_key_schedule_weekly_tmpl, new Object[]{Weekday.showDescription(getWeekdays(weekdays)), this.start, this.end});
                break;
        }
        return schedule;
    }

    public String getStart() {
        return start;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public int getType() {
        return type;
    }

    public boolean[] getWeekdays() {
        return getWeekdays(weekdays);
    }

    public byte getWeekdaysMask() {
        return getWeekdaysMask(getWeekdays(weekdays));
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null array or one whose length is not 7 leaves the current days unchanged.
     */
    public void setWeekdays(boolean[] weekdays) {
        if (weekdays != null && weekdays.length == 7) {
            this.weekdays = new int[] {
                    (weekdays[0] ? 1 : 0),
                    (weekdays[1] ? 1 : 0),
                    (weekdays[2] ? 1 : 0),
                    (weekdays[3] ? 1 : 0),
                    (weekdays[4] ? 1 : 0),
                    (weekdays[5] ? 1 : 0),
                    (weekdays[6] ? 1 : 0)
            };
        }
    }

}
