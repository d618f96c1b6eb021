/*
 * Bridges a protocol notify callback to an AlfredCallback. Received byte arrays are passed
 * unchanged to onSucc, and errors to onFail. A null callback makes both events no-ops.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredError;

public class FullCallback extends AbstractLockProtocol.NotifyCallback {
    public final AlfredCallback callback;

    public FullCallback(BleManager bleManager, AlfredCallback callback) {
        // The qualified super call uses bleManager as the enclosing instance required by the inner
        // NotifyCallback superclass.
        bleManager.super();
        this.callback = callback;
    }

    @Override
    public void onData(byte[] data) {
        ResultCallback callback = this.callback;
        if (callback != null) {
            callback.onSucc(data);
        }
    }

    @Override
    public void onError(AlfredError error) {
        ResultCallback callback = this.callback;
        if (callback != null) {
            callback.onFail(error);
        }
    }

}
