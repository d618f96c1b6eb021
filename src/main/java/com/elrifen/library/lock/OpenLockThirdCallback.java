/*
 * Completes a LockKeyManager third-step handler's task after an open-lock command. An error is
 * logged with its description and fails the owner's task, and a success finishes the task without
 * reading the returned bytes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class OpenLockThirdCallback implements AlfredCallback<byte[], AlfredError> {
    public final LockKeyManager.ThirdStepHandler handler;

    public OpenLockThirdCallback(LockKeyManager.ThirdStepHandler thirdStepHandler) {
        this.handler = thirdStepHandler;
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
