/*
 * Completes a clear-schedule step. On the lock's acknowledgement it wipes the key's local schedule
 * and posts updateKeyScheduleTask with that key. On failure it ends the owning session with the
 * error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;

public class ClearScheduleCallback implements AlfredCallback {

    public final BaseLockSession.ClearScheduleStep step;
    public final KdsLockKey key;

    public ClearScheduleCallback(BaseLockSession.ClearScheduleStep step, KdsLockKey key) {
        this.step = step;
        this.key = key;
    }

    @Override
    public void onFail(Object obj) {
        AlfredError error = (AlfredError) obj;
        step.owner.fail(error);
    }

    @Override
    public void onSucc(Object obj) {
        byte[] data = (byte[]) obj;
        // Cleared before posting, so the task receives the key without its schedule.
        key.clearSchedule();
        step.owner.postTask(step.owner.updateKeyScheduleTask, key);
    }
}
