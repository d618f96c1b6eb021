/*
 * Completes a LockKeyManager step after an open-lock command. An error is logged with its
 * description and fails the owner's step, and a success finishes the step without reading the
 * bytes that came back.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class OpenLockSecondCallback implements AlfredCallback<byte[], AlfredError> {
    public final LockKeyManager.StepHandler handler;

    public OpenLockSecondCallback(LockKeyManager.StepHandler stepHandler) {
        this.handler = stepHandler;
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
