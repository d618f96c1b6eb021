package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;

/**
 * Session variant of DeleteKeyCallback: once the lock has deleted the key, removeKeyTask updates
 * the cloud and the local keys.
 */
public class ReadKeyCallback implements AlfredCallback {

    public final BaseLockSession.ReadKeyStep step;
    public final KdsLockKey key;

    public ReadKeyCallback(BaseLockSession.ReadKeyStep step, KdsLockKey key) {
        this.step = step;
        this.key = key;
    }

    @Override
    public void onFail(Object obj) {
        AlfredError error = (AlfredError) obj;
        // The error ends the step through its owner; nothing is removed, locally or in the cloud.
        step.owner.fail(error);
    }

    @Override
    public void onSucc(Object obj) {
        // removeKeyTask is posted only on success, and always with this callback's key.
        step.owner.postTask(step.owner.removeKeyTask, key);
    }
}
