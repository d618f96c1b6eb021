/*
 * Passes a ResponseListener's outcome to an AlfredCallback: an error goes to onFail and the
 * response bytes go to onSucc, both only when a callback is set. The command byte is not passed
 * on. Afterwards, pending writes on the BleManager are cancelled in both cases.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Responds forwarder.
 *
 */
public class ResponseForwarder implements ResponseListener {
    public final BleManager device;
    public final AlfredCallback callback;

    public ResponseForwarder(BleManager manager, AlfredCallback cb) {
        device = manager;
        callback = cb;
    }

    @Override
    public void onError(byte result, AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
        BleManager.cancelWrites(device);
    }

    @Override
    public void onSuccess(byte result, byte[] bytes) {
        if (callback != null) {
            callback.onSucc(bytes);
        }
        BleManager.cancelWrites(device);
    }
}
