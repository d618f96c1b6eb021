/*
 * Declares one call to unbind a typed device from a gateway, with a CloudCallback receiving a
 * JsonObject result.
 */
package com.elrifen.library.holder;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.model.DeviceType;
import com.google.gson.JsonObject;

/**
 * 网关配置.
 */
public interface GatewayConfigHolder {
    void unbindDevice(String gatewayId, String deviceId, DeviceType deviceType, CloudCallback<JsonObject> callback);
}
