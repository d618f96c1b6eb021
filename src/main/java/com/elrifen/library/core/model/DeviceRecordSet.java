/*
 * Sorted set of device records that drops duplicates and records with implausible timestamps, and
 * tells the caller which records were newly added.
 */
package com.elrifen.library.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class DeviceRecordSet<RECORD extends DeviceRecord> extends TreeSet<RECORD> {

    public static final long serialVersionUID = 2440574914468004720L;

    public static final int CLOUD_INQUIRY_LIMIT = 20;   // 最多只有 20 条数据

    /**
     * The caller passes milliseconds. A time is rejected if it is below the fixed lower bound or
     * more than one day (86,400,000 ms) past the current clock.
     */
    private boolean isIllegalTime(long time) {
        long current = System.currentTimeMillis();
        return (time < 1514764800000L || time > current + 1000 * 60 * 60 * 24);
    }

    public final List<RECORD> addRecords(Collection<RECORD> records) {
        return addRecords(records, true);
    }

    public final List<RECORD> addRecords(Collection<RECORD> records, boolean isNew) {
        List<RECORD> result = new ArrayList<>();
        for (RECORD record : records) {
            // getTime() is treated as seconds, so it is scaled by 1000 before the check.
            if (isIllegalTime(record.getTime() * 1000L)) {
                continue;
            }
            // TreeSet.add returns false when an equal record is already present by the set's
            // ordering, so duplicates keep their old new flag and stay out of the result.
            boolean added = add(record);
            if (added) {
                record.setNew(isNew);
                result.add(record);
            }
        }
        return result;
    }

}
