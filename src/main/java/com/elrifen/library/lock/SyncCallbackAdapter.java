/*
 * Adapts a ResultListener to an AlfredCallback, passing each result on while holding this
 * adapter's lock. The lockProtocol argument is not stored, and a null callback silently drops
 * results.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class SyncCallbackAdapter implements ResultListener {

    public final AlfredCallback<byte[], AlfredError> callback;

    public SyncCallbackAdapter(AbstractLockProtocol lockProtocol,
                               AlfredCallback<byte[], AlfredError> callback) {
        this.callback = callback;
    }

    @Override
    public void onError(AlfredError error) {
        synchronized (this) {
            if (this.callback != null) this.callback.onFail(error);
        }
    }

    @Override
    public void onSuccess(byte[] data) {
        synchronized (this) {
            if (this.callback != null) this.callback.onSucc(data);
        }
    }

}
