/*
 * Handles the hardware revision read during LockKeyManager setup. Either outcome moves on to
 * readKeyFourTask, so a failed read is only logged. On success the printable string replaces the
 * kdsLock ext value when it differs.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class HardwareRevSetupCallback implements AlfredCallback {

    public final LockKeyManager.SetupHardwareRevStep setupStep;

    public HardwareRevSetupCallback(LockKeyManager.SetupHardwareRevStep step) {
        this.setupStep = step;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.setupStep.manager.error("getHardwareRevTask failed!(%s)", error.toDescription());
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyFourTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String hardwareRev = ByteCodec.toPrintableString(response);
        this.setupStep.manager.trace("We got hardwareRev \"%s\"", hardwareRev);
        // Only the lock's ext record is updated here; the setup path keeps no extraInfo map.
        if (!TextUtils.equals(this.setupStep.manager.kdsLock.getExt().getHardwareVer(), hardwareRev)) {
            this.setupStep.manager.kdsLock.getExt().setHardwareVer(hardwareRev);
        }
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyFourTask);
    }
}
