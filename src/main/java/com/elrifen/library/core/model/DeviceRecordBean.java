/*
 * Gson-mapped holder for a device log reply: the JSON key lasttime fills lastTime and logs fills
 * records, whose element type each subclass picks through RECORD.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public abstract class DeviceRecordBean<RECORD extends DeviceRecord> {

    @SerializedName("lasttime")
    public long lastTime;

    @SerializedName("logs")
    public List<RECORD> records;

    public DeviceRecordBean() {

    }

    public long getLastTime() {
        return lastTime;
    }

    public List<RECORD> getRecords() {
        return records;
    }

}
