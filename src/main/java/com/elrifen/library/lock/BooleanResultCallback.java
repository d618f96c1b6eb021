/*
 * Adapts a void success for the caller's callback by passing it owner.resolveLock(true), and
 * passes failures through unchanged. A null callback drops both outcomes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class BooleanResultCallback implements AlfredCallback<Void, AlfredError> {
    public final BaseLockSession owner;
    public final AlfredCallback callback;

    public BooleanResultCallback(BaseLockSession owner, AlfredCallback cb) {
        this.owner = owner;
        this.callback = cb;
    }

    @Override
    public void onFail(AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSucc(Void s) {
        if (callback != null) {
            // The parameter s can only be null because its type is Void.
            callback.onSucc(owner.resolveLock(true));
        }
    }
}
