/*
 * Handles the firmware revision read during LockKeyManager setup. Success and failure both go on
 * to readKeyThreeTask, so a failed read is only logged. On success the printable string replaces
 * the kdsLock ext value when it differs.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class FirmwareRevSetupCallback implements AlfredCallback {

    public final LockKeyManager.SetupFirmwareRevStep setupStep;

    public FirmwareRevSetupCallback(LockKeyManager.SetupFirmwareRevStep step) {
        this.setupStep = step;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.setupStep.manager.error("getFirmwareRevTask failed!(%s)", error.toDescription());
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyThreeTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String firmwareRev = ByteCodec.toPrintableString(response);
        this.setupStep.manager.trace("We got firmwareRev \"%s\"", firmwareRev);
        // No extraInfo entry is written here, unlike the session variant; only the lock's ext
        // record is updated.
        if (!TextUtils.equals(this.setupStep.manager.kdsLock.getExt().getFirmwareVer(), firmwareRev)) {
            this.setupStep.manager.kdsLock.getExt().setFirmwareVer(firmwareRev);
        }
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyThreeTask);
    }
}
