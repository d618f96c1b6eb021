/*
 * Handles the reply to the admin-code check inside a lock session. Unlike the other step
 * callbacks, success does not end the session: it schedules the session's setMasterCodeTask as the
 * next step. Failure logs the error and fails the session with that AlfredError.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for check admin code request.
 */
public class CheckAdminCodeCallback implements AlfredCallback {

    public final BaseLockSession.CheckAdminCodeOperation operation;

    public CheckAdminCodeCallback(BaseLockSession.CheckAdminCodeOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doCheckAdminCode success");
        operation.session.schedule(operation.session.setMasterCodeTask);
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doCheckAdminCode failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
