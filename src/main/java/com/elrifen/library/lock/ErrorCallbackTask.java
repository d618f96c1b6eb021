/*
 * Binds a request callback to a BleManager and reports only errors to the wrapped callback. Data
 * from onData is dropped, and a null callback drops errors as well.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Forwards request errors to the callback.
 *
 */
public class ErrorCallbackTask extends AbstractLockProtocol.RequestCallback {
    public final AlfredCallback callback;

    public ErrorCallbackTask(BleManager manager, AlfredCallback cb) {
        // manager.super() makes manager the enclosing instance that the inner RequestCallback
        // class needs.
        manager.super();
        callback = cb;
    }

    @Override
    public void onData(byte[] data) {
    }

    @Override
    public void onError(AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }
}
