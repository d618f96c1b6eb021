/*
 * Completes a LockKeyManager step after a close-lock command. An error is logged with its
 * description and fails the owner's step, and a success finishes the step without reading the
 * returned bytes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class CloseLockRetryCallback implements AlfredCallback<byte[], AlfredError> {
    public final LockKeyManager.StepHandler handler;

    public CloseLockRetryCallback(LockKeyManager.StepHandler stepHandler) {
        this.handler = stepHandler;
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
