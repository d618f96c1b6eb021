/*
 * Completes a BaseLockSession retry step after an open-lock command. An error is logged with its
 * description and fails the owner's step, and a success finishes the step while ignoring the
 * returned bytes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class OpenLockRetryCallback implements AlfredCallback<byte[], AlfredError> {
    public final BaseLockSession.RetryHandler handler;

    public OpenLockRetryCallback(BaseLockSession.RetryHandler retryHandler) {
        this.handler = retryHandler;
    }

    @Override
    public void onFail(AlfredError error) {
        handler.owner.error("doOpenlock failed!(%s)", error.toDescription());
        handler.owner.fail(error);
    }

    @Override
    public void onSucc(byte[] bytes) {
        handler.owner.finish();
    }
}
