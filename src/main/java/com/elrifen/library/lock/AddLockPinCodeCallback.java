/*
 * Reports the outcome of an add-PIN-code request to the lock session that owns the operation. On
 * success it traces and ends the session with finish(). On failure it logs the error description
 * and passes the same AlfredError to fail().
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for add lock pin code request.
 */
public class AddLockPinCodeCallback implements AlfredCallback {

    public final BaseLockSession.AddLockPinCodeOperation operation;

    public AddLockPinCodeCallback(BaseLockSession.AddLockPinCodeOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doAddLockPinCode success");
        operation.session.finish();
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doAddLockPinCode failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
