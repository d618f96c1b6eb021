/*
 * Ends the lock session when the set-time request replies. Success traces and finishes, while
 * failure logs the error text and calls fail() with the AlfredError.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for set time request
 */
public class SetTimeCallback implements AlfredCallback {

    public final BaseLockSession.SetTimeOperation operation;

    public SetTimeCallback(BaseLockSession.SetTimeOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doSetTime success");
        operation.session.finish();
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doSetTime failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
