/*
 * Continues a remove-key step. When the lock confirms the deletion, it posts removeKeyTask with
 * the key. When the lock reports a failure, it ends the owning operation with that error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;

public class DeleteKeyCallback implements AlfredCallback {

    public final LockKeyManager.RemoveKeyStep step;
    public final KdsLockKey key;

    public DeleteKeyCallback(LockKeyManager.RemoveKeyStep step, KdsLockKey key) {
        this.step = step;
        this.key = key;
    }

    @Override
    public void onFail(Object obj) {
        // The failure value must be an AlfredError; any other object throws ClassCastException.
        AlfredError error = (AlfredError) obj;
        step.owner.fail(error);
    }

    @Override
    public void onSucc(Object obj) {
        byte[] data = (byte[]) obj;
        step.owner.postTask(step.owner.removeKeyTask, key);
    }
}
