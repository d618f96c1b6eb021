/*
 * Completes the set-inside-lock step of a lock session. A successful reply is traced and finishes
 * the session. A failure is logged with its description and fails the session with that same
 * AlfredError.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for set inside lock request.
 */
public class SetInsideLockCallback implements AlfredCallback {

    public final BaseLockSession.SetInsideLockOperation operation;

    public SetInsideLockCallback(BaseLockSession.SetInsideLockOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doSetInsideLock success");
        operation.session.finish();
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doSetInsideLock failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
