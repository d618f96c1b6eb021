/*
 * Holds a static base URL for cloud requests and turns a tree of DeviceStatusRequest objects into
 * nested JSON arrays. The single instance is created lazily with double-checked locking.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.core.net.model.DeviceStatusRequest;
import com.elrifen.library.holder.CloudClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudRequestService extends BaseRequestParams implements CloudClient {

    public static volatile CloudRequestService instance;

    public static String baseUrl;

    /**
     * The volatile field lets the unlocked first check see a fully built object; the second check
     * inside the lock keeps two racing threads from creating two instances.
     */
    public static CloudRequestService getInstance() {
        if (instance == null) {
            synchronized (CloudRequestService.class) {
                if (instance == null) {
                    instance = new CloudRequestService();
                }
            }
        }
        return instance;
    }

    // Builds the nested device/sub-device request array; returns null for an empty list.
    public final JSONArray buildRequestArray(List<DeviceStatusRequest> requests) {
        // Null and empty lists both give null; org.json's put with a null value drops the key, so
        // a device without sub-devices carries no subDevices entry.
        if (requests != null && requests.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (DeviceStatusRequest request : requests) {
                try {
                    JSONObject subJson = new JSONObject();
                    subJson.put("deviceId", request.getDeviceID());
                    subJson.put("deviceType", request.getDeviceType().toValue());
                    // Recursion builds one nested array per level, e.g. a gateway with two locks
                    // becomes one object whose subDevices holds two objects.
                    JSONArray subArray = buildRequestArray(request.getSubDevices());
                    subJson.put("subDevices", subArray);
                    jsonArray.put(subJson);
                } catch (Exception e) {
                    // If reading an entry throws, for example on a null device type, only that
                    // entry is left out and the others are kept.
                    continue;
                }
            }
            return jsonArray;
        }
        return null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
