/*
 * Forwards protocol notifications to an AlfredCallback: raw data bytes go to onSucc and
 * AlfredError values go to onFail. Either is skipped when no callback was given.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredError;

public class FullCallbackAlt extends AbstractLockProtocol.NotifyCallback {
    public final AlfredCallback callback;

    public FullCallbackAlt(BleManager bleManager, AlfredCallback callback) {
        // bleManager becomes the enclosing instance of the inner NotifyCallback superclass through
        // this qualified super call.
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
