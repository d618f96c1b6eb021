/*
 * Receives a key-list inquiry result for a MaxKeyTask. Progress steps go to the lock's
 * setMaxKeySupportNumber and a failure goes to session.fail. A success replaces session.newKeys
 * with the list, then posts syncLockKeysTask for ML2 locks or checkLockKeySchedulesTask for
 * others, forwarding the task's arguments.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.lock.BaseLockSession.MaxKeyTask;
import com.elrifen.library.model.AlfredError;

import java.util.List;

public class MaxKeySupportCallback implements LockInquiry.InquiryCallback {

    public final Integer[] taskArgs;
    public final MaxKeyTask owner;

    public MaxKeySupportCallback(final MaxKeyTask owner, final Integer[] args) {
        this.owner = owner;
        this.taskArgs = args;
    }

    @Override
    public void onProgress(final int index, final int totalNumber) {
        // Each progress step is passed to the lock as it arrives.
        owner.session.lock.setMaxKeySupportNumber(index, totalNumber);
    }

    @Override
    public void onFail(final Object err) {
        owner.session.fail((AlfredError) err);
    }

    @Override
    public void onSucc(final Object keyList) {
        owner.session.newKeys.clear();
        // Clearing first means newKeys holds only the keys from this inquiry.
        owner.session.newKeys.addAll((List<KdsLockKey>) keyList);
        // ML2 locks go straight to syncing and skip the schedule check.
        if (owner.session.lock.isDeviceML2()) {
            owner.session.postTask(owner.session.syncLockKeysTask, taskArgs);
        } else {
            owner.session.postTask(owner.session.checkLockKeySchedulesTask, taskArgs);
        }
    }
}
