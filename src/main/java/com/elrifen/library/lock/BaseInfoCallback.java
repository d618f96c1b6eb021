/*
 * Next step after the base-info request in the LockKeyManager sequence. Success or failure leads
 * to the same next step: ML2 devices schedule openLockTask with the restart flag as its argument,
 * and other devices either fill in lock info on restart or schedule readLockKeysTask.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.model.AlfredError;

public class BaseInfoCallback implements AlfredCallback {

    /**
     * When true, other devices go straight to LockKeyManager.fillLockInfo; when false, they
     * schedule readLockKeysTask.
     */
    public final boolean restart;
    public final LockKeyManager.BaseInfoTask task;

    public BaseInfoCallback(LockKeyManager.BaseInfoTask task, boolean restart) {
        this.task = task;
        this.restart = restart;
    }

    @Override
    public void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        this.task.manager.error("doGetBaseInfo failed!(%s)", error.toDescription());
        if (AlfredLockModel.isDeviceML2(task.manager.deviceName)) {
            // openLockTask takes the restart flag through its args array, so the choice is passed
            // on rather than made here.
            this.task.manager.openLockTask.args = new Boolean[]{
                    restart
            };
            this.task.manager.schedule(
                    this.task.manager.openLockTask
            );
            return;
        }
        if (restart) LockKeyManager.fillLockInfo(this.task.manager);
        else this.task.manager.schedule(
                this.task.manager.readLockKeysTask
        );
    }

    @Override
    public void onSucc(Object o) {
        byte[] value = (byte[]) o;
        // A new KdsLock replaces any earlier one and only on success, so after a failure kdsLock
        // keeps its previous value.
        this.task.manager.kdsLock = new KdsLock();
        this.task.manager.kdsLock.setBaseInfo(value);
        if (AlfredLockModel.isDeviceML2(task.manager.deviceName)) {
            this.task.manager.openLockTask.args = new Boolean[]{
                    restart
            };
            this.task.manager.schedule(
                    this.task.manager.openLockTask
            );
            return;
        }
        if (restart) LockKeyManager.fillLockInfo(this.task.manager);
        else this.task.manager.schedule(
                this.task.manager.readLockKeysTask
        );
    }

}
