/*
 * Handles the software revision read, the last step of LockKeyManager setup. Both outcomes call
 * fillLockInfo, so a failure is logged and setup completes with what it already has. On success
 * the printable string replaces the kdsLock ext value when it differs.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class SoftwareRevSetupCallback implements AlfredCallback {

    public final LockKeyManager.SetupSoftwareRevStep setupStep;

    public SoftwareRevSetupCallback(LockKeyManager.SetupSoftwareRevStep step) {
        this.setupStep = step;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.setupStep.manager.error("getSoftwareRevTask failed!(%s)", error.toDescription());
        LockKeyManager.fillLockInfo(this.setupStep.manager);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String softwareRev = ByteCodec.toPrintableString(response);
        this.setupStep.manager.trace("We got softwareRev \"%s\"", softwareRev);
        if (!TextUtils.equals(this.setupStep.manager.kdsLock.getExt().getSoftwareVer(), softwareRev)) {
            this.setupStep.manager.kdsLock.getExt().setSoftwareVer(softwareRev);
        }
        LockKeyManager.fillLockInfo(this.setupStep.manager);
    }
}
