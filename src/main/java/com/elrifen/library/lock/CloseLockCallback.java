/*
 * Completes the owning session's current step after a close-lock command. A failure logs the
 * error's description and fails the step, and a success finishes it without passing the returned
 * bytes on.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class CloseLockCallback implements AlfredCallback<byte[], AlfredError> {
    public final BaseLockSession.LockHandler handler;

    public CloseLockCallback(BaseLockSession.LockHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFail(AlfredError error) {
        handler.owner.error("doCloselock failed!(%s)", error.toDescription());
        handler.owner.fail(error);
    }

    @Override
    public void onSucc(byte[] bytes) {
        handler.owner.finish();
    }
}
