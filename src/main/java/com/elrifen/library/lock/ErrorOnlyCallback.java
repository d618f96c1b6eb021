/*
 * Adapts a protocol request callback to an AlfredCallback that hears only about failures: returned
 * data is dropped and errors go to onFail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredError;

public class ErrorOnlyCallback extends AbstractLockProtocol.RequestCallback {

    public final AlfredCallback callback;

    public ErrorOnlyCallback(BleManager bleManager, AlfredCallback callback) {
        // The qualified super call makes bleManager the enclosing instance that the inner
        // RequestCallback superclass needs.
        bleManager.super();
        this.callback = callback;
    }

    @Override
    public void onData(byte[] data) {

    }

    @Override
    public void onError(AlfredError error) {
        ResultCallback callback = this.callback;
        if (callback != null) {
            callback.onFail(error);
        }
    }

}
