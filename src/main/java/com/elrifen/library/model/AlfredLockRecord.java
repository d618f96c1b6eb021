/*
 * A lock record that reuses KdsLockRecord's storage and parsing but reports its time shifted by
 * the device's raw local time-zone offset.
 */
package com.elrifen.library.model;

import com.elrifen.library.business.model.KdsLockRecord;

import java.util.TimeZone;

public class AlfredLockRecord extends KdsLockRecord {

    public AlfredLockRecord() {}

    /**
     * Copies six fields through setters. The time copied is whatever record.getTime() returns.
     */
    public AlfredLockRecord(KdsLockRecord record) {
        this.setEventID(record.getEventID());
        this.setTime(record.getTime());
        this.setIndex(record.getIndex());
        this.setType(record.getType());
        this.setIndex2(record.getIndex2());
        this.setType2(record.getType2());
    }

    public AlfredLockRecord(byte[] records) {
        super(records);
    }

    /**
     * 记录时间减去本地时区的原始偏移（秒）
     */
    @Override
    public long getTime() {
        long time = super.getTime();
        // getRawOffset is in milliseconds and leaves out daylight saving. In UTC+8 it is
        // 28,800,000, so 28,800 seconds are subtracted.
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        return (time - offset);
    }
}
