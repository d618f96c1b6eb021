/*
 * Forwards failures from an untyped callback to the wrapped callback after casting them to
 * AlfredError. It then cancels pending writes on the BleManager.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Responds forwarder.
 *
 */
public class ForwardingCallback implements AlfredCallback {
    public final BleManager device;
    public final AlfredCallback callback;

    public ForwardingCallback(BleManager manager, AlfredCallback cb) {
        device = manager;
        callback = cb;
    }

    @Override
    public void onFail(Object o) {
        // Any argument that is not an AlfredError throws ClassCastException before anything is
        // forwarded.
        AlfredError error = (AlfredError) o;
        if (callback != null) {
            callback.onFail(error);
        }
        BleManager.cancelWrites(device);
    }

    @Override
    public void onSucc(Object o) {
        byte[] bytes = (byte[]) o;
    }
}
