/*
 * Receives the key-schedule inquiry result for a KeyScheduleTask. Progress steps go to the lock's
 * setMaxKeySupportNumber and a failure goes to session.fail. A success stores the schedules on the
 * lock as an array, logs them, then posts syncLockKeysTask with the task's arguments.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.lock.BaseLockSession.KeyScheduleTask;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;
import java.util.List;

public class KeyScheduleCallback implements LockInquiry.InquiryCallback {

    public final Integer[] taskArgs;
    public final KeyScheduleTask owner;

    public KeyScheduleCallback(final KeyScheduleTask owner, final Integer[] args) {
        this.owner = owner;
        this.taskArgs = args;
    }

    @Override
    public void onProgress(final int index, final int totalNumber) {
        owner.session.lock.setMaxKeySupportNumber(index, totalNumber);
    }

    @Override
    public void onFail(final Object err) {
        owner.session.fail((AlfredError) err);
    }

    @Override
    public void onSucc(final Object schedules) {
        final List<KdsLockKey> keyList = (List<KdsLockKey>) schedules;
        // The array is sized to the list, so toArray fills this same array and the lock gets one
        // entry per key, in list order.
        final KdsLockKey[] dataArray = new KdsLockKey[keyList.size()];
        Arrays.fill(dataArray, null);
        owner.session.lock.setLocalKeySchedules(keyList.toArray(dataArray));
        // The trace reads the schedules back from the lock, so it shows what was stored, formatted
        // in the lock's own time zone.
        owner.session.trace("## %s", LockFrameUtils.formatKeys(owner.session.lock.getLocalKeySchedules(), owner.session.lock.getExt().getTimeZone()));

        // Posted only after the schedules have been stored and traced.
        owner.session.postTask(owner.session.syncLockKeysTask, taskArgs);
    }
}
