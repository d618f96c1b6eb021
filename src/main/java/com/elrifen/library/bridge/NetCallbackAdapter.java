/*
 * Turns a cloud callback into an INetCallback: failures pass on the error code and message, and
 * success carries no data.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.INetCallback;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

public class NetCallbackAdapter extends CloudCallback<JsonObject> {
    public final INetCallback callback;

    public NetCallbackAdapter(GatewayTimeZoneBase owner, INetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail(CloudError error) {
        if (callback != null)
            callback.onError(error.getCode(), error.getMsg());
    }

    @Override
    public void onSucc(JsonObject result) {
        // onSuccess always receives null, because the JSON reply is discarded.
        if (callback != null)
            callback.onSuccess(null);
    }
}
