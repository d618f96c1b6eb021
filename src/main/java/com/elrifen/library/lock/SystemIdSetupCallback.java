/*
 * Receives the result of reading the lock's system id for a LockKeyManager setup step. On failure
 * and on success alike, the manager then schedules readKeyOneTask, so a failed read is only logged
 * and the setup carries on.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;

public class SystemIdSetupCallback implements AlfredCallback {

    public final LockKeyManager.SetupSystemIdStep setupStep;

    public SystemIdSetupCallback(LockKeyManager.SetupSystemIdStep step) { this.setupStep = step; }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.setupStep.manager.error("getSystemIdTask failed!(%s)", error.toDescription());
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyOneTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] systemId = (byte[]) result;
        this.setupStep.manager.trace("We got systemID \"%s\"", ByteCodec.bytesToHex(systemId));
        // The id is written to the lock's extension data only when it differs from the one already
        // stored.
        if (!Arrays.equals(this.setupStep.manager.kdsLock.getExt().getSystemID(), systemId)) {
            this.setupStep.manager.kdsLock.getExt().setSystemID(systemId);
        }
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyOneTask);
    }
}
