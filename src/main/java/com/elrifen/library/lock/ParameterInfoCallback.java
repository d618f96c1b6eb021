package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * The next step is the same either way: fill in lock info on restart, otherwise read lock keys. On
 * success, kdsLock must already exist or the call throws a NullPointerException.
 */
public class ParameterInfoCallback implements AlfredCallback {

    public final boolean restart;
    public final LockKeyManager.ParameterInfoTask task;

    public ParameterInfoCallback(LockKeyManager.ParameterInfoTask task, boolean restart) {
        this.task = task;
        this.restart = restart;
    }

    @Override
    public void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        this.task.manager.error("getParameterInfoTask failed!(%s)",
                error.toDescription());
        if (restart) LockKeyManager.fillLockInfo(this.task.manager);
        else this.task.manager.schedule(
                this.task.manager.readLockKeysTask
        );
    }

    @Override
    public void onSucc(Object o) {
        byte[] value = (byte[]) o;
        this.task.manager.trace("# Get parameter info successfully");
        // The parameter block is stored under the tag byte -125 (0x83).
        this.task.manager.kdsLock.setParameterInfo((byte) -125, value);
        if (restart) LockKeyManager.fillLockInfo(this.task.manager);
        else this.task.manager.schedule(
                this.task.manager.readLockKeysTask
        );
    }

}
