/*
 * Wraps the logs array of a reply as DeviceRecord items, or null when logs is absent.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.core.model.DeviceRecord;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceRecordResponse {
    @SerializedName("logs")
    public List<DeviceRecord> records;

    public List<DeviceRecord> getRecords() {
        return records;
    }
}
