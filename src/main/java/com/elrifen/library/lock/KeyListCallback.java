/*
 * Receives the result of a key-list inquiry for a KeyListTask and moves the task's manager on to
 * its next step. A failure goes to manager.fail. A success replaces manager.newKeys with the
 * returned list, then posts either syncKeysTask or checkSchedulesTask with the same arguments the
 * task was given.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.lock.LockKeyManager.KeyListTask;
import com.elrifen.library.model.AlfredError;

import java.util.List;

public class KeyListCallback implements LockInquiry.InquiryCallback {

    public final Integer[] taskArgs;
    public final KeyListTask owner;

    public KeyListCallback(final KeyListTask owner, final Integer[] args) {
        this.owner = owner;
        this.taskArgs = args;
    }

    @Override
    public void onProgress(final int index, final int totalNumber) {

    }

    @Override
    public void onFail(final Object err) {
        owner.manager.fail((AlfredError) err);
    }

    @Override
    public void onSucc(final Object keyList) {
        owner.manager.newKeys.clear();
        // Clearing first means newKeys holds only the keys from this inquiry.
        owner.manager.newKeys.addAll((List<KdsLockKey>) keyList);
        // ML2 devices skip the schedule check and go straight to syncing keys.
        if (AlfredLockModel.isDeviceML2(owner.manager.deviceName)) {
            owner.manager.postTask(owner.manager.syncKeysTask, taskArgs);
        } else {
            owner.manager.postTask(owner.manager.checkSchedulesTask, taskArgs);
        }
    }
}
