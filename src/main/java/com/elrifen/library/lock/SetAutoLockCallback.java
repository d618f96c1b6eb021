/*
 * Turns the auto-lock operation's result into the session's end state. Success traces and calls
 * finish(). Failure logs the error description and calls fail() with the AlfredError it received.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for auto-lock operation.
 */
public class SetAutoLockCallback implements AlfredCallback {

    public final BaseLockSession.SetAutoLockOperation operation;

    public SetAutoLockCallback(BaseLockSession.SetAutoLockOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doSetAutoLock success");
        operation.session.finish();
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doSetAutoLock failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
