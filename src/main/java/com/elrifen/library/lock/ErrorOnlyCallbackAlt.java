/*
 * Wraps an AlfredCallback as a protocol request callback that forwards errors to onFail and
 * ignores any data bytes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredError;

public class ErrorOnlyCallbackAlt extends AbstractLockProtocol.RequestCallback {

    public final AlfredCallback callback;

    public ErrorOnlyCallbackAlt(BleManager bleManager, AlfredCallback callback) {
        // bleManager supplies the enclosing instance for the inner RequestCallback superclass, so
        // it must be non-null.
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
