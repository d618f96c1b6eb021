/*
 * Subclasses Gson's TypeToken so the full generic type ResponseBean<List<KdsLockBean>> is kept for
 * deserialization.
 */
package com.elrifen.library.device2;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class KdsLockListToken extends TypeToken<ResponseBean<List<KdsLockBean>>> {
    public KdsLockListToken(DeviceApi deviceApi) {

    }
}
