/*
 * Named Gson TypeToken subclass capturing ResponseBean of DeviceInfosBean, so Gson can deserialize
 * that generic type at runtime.
 */
package com.elrifen.library.device2;

import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.google.gson.reflect.TypeToken;

public class DeviceInfosTypeToken extends TypeToken<ResponseBean<DeviceInfosBean>> {

    public DeviceInfosTypeToken(CloudRequestService service) {
    }
}
