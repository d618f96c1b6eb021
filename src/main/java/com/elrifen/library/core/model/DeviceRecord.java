/*
 * One timeline entry: an event ID and a time in epoch seconds, or a header entry built from the
 * time alone with isHead set. compareTo orders entries newest first and then by event ID.
 * isSameDay groups entries by UTC calendar day, and the print methods format the time with layouts
 * taken from string resources.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.R;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.RecordType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceRecord implements Serializable, Comparable<DeviceRecord> {

    /**
     * Fixed so Java serialization accepts previously serialized objects as long as the fields stay
     * compatible.
     */
    public static final long serialVersionUID = 4068128809334389013L;

    @SerializedName("lockevent")
    public int eventID;
    @SerializedName("time")
    public long time;
    @Expose(deserialize = false, serialize = false)
    public boolean isNew;
    @Expose(deserialize = false, serialize = false)
    public boolean isHead;

    public DeviceRecord() {
        eventID = 0;
        time = 0;
        isNew = false;
        isHead = false;
    }

    public DeviceRecord(int eventID, long time) {
        this.eventID = eventID;
        this.time = time;
        isNew = false;
        isHead = false;
    }

    public DeviceRecord(long time) {
        eventID = 0;
        this.time = time;
        isNew = false;
        isHead = true;
    }

    @Override
    public int compareTo(DeviceRecord rhs) {
        // The arguments are swapped, so later times sort first: times 200 and 100 give
        // Long.compare(100, 200) = -1, putting 200 ahead.
        int ret = Long.compare(rhs.getTime(), time);
        if (ret == 0) {
            // A header sorts before the other record at the same time, whichever side it is on.
            if (rhs.isHead() != isHead()) {
                return rhs.isHead() ? 1 : -1;
            }
            // At the same time and with the same kind of entry, the higher event ID sorts first.
            ret = Integer.compare(rhs.getEventID(), eventID);
        }
        return ret;
    }

    public int getEventID() {
        return eventID;
    }

    public RecordType getRecordType() {
        return RecordType.valueFrom(eventID);
    }

    public long getTime() {
        return time;
    }

    public boolean isHead() {
        return isHead;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isSameDay(DeviceRecord record) {
        if (record == null)
            return false;
        // Times are seconds and the bounds are UTC days in milliseconds. For time 90000, thisDate
        // is 90,000,000, so other times from 86,400 up to but not including 172,800 seconds count
        // as the same day.
        long day = 86400000L;
        long thisDate = time * 1000;
        long thisLowerBound = thisDate / day * day;
        long thisUpperBound = (thisDate / day + 1) * day;
        long otherDate = record.getTime() * 1000;

        return (otherDate >= thisLowerBound) && (otherDate < thisUpperBound);
    }

    public String printTime(TimeZone timeZone) {
        String timeString = ByteCodec.getString(R.string.inbox_time_format);
        long t = time * 1000;
        // Subtracts the zone's standard offset, which TimeZone.getRawOffset reports without
        // daylight saving; for +8 hours that is 28,800,000 ms.
        long localTime = t - timeZone.getRawOffset();
        return ByteCodec.formatTime(localTime, timeString, timeZone);
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public void setNew(boolean flag) {
        isNew = flag;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String showAction() {
        return getRecordType().printDescription();
    }

    public String showHeaderTime(TimeZone timeZone) {
        String timeString = ByteCodec.getString(R.string.inbox_header_time_format);
        long t = time * 1000;
        long localTime = t - timeZone.getRawOffset();
        return ByteCodec.formatTime(localTime, timeString, timeZone);
    }

    public String showMessageTime(TimeZone timeZone) {
        String timeString = ByteCodec.getString(R.string.inbox_message_time_format);
        long t = time * 1000;
        long localTime = t - timeZone.getRawOffset();
        return ByteCodec.formatTime(localTime, timeString, timeZone);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{eventID: %d, time: %d}",
                eventID, time);
    }
}
