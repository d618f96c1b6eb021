/*
 * Advances pairing once the lock accepts a new report API. On success it sets report API 1 on the
 * lock's ext and calls nextStep. On failure it logs the current step and posts the lock's error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class ReportApiCallback implements AlfredCallback {

    public final LockPairingTask task;

    public ReportApiCallback(LockPairingTask task) {
        this.task = task;
    }

    @Override
    public void onFail(Object obj) {
        AlfredError error = (AlfredError) obj;
        task.warn("## Step%d. change lock report api failed!", task.currentStep);
        task.postErrorTask(error);
    }

    @Override
    public void onSucc(Object obj) {
        byte[] data = (byte[]) obj;
        task.trace("## Step%d. try to change lock report api successfully", task.currentStep);
        task.lock.getExt().setReportAPI(1);
        task.nextStep();
    }
}
