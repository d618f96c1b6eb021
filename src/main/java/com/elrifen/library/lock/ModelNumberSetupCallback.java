/*
 * Handles the model number read during LockKeyManager setup. Either outcome moves on to
 * readKeyTwoTask, so a failed read is only logged. On success the printable string replaces the
 * kdsLock ext value when it differs.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class ModelNumberSetupCallback implements AlfredCallback {

    public final LockKeyManager.SetupModelNumberStep setupStep;

    public ModelNumberSetupCallback(LockKeyManager.SetupModelNumberStep step) {
        this.setupStep = step;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.setupStep.manager.error("getModelNumberTask failed!(%s)", error.toDescription());
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyTwoTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String modelNumber = ByteCodec.toPrintableString(response);
        this.setupStep.manager.trace("We got modelNumber \"%s\"", modelNumber);
        // Only the lock's ext record changes here; the setup path writes no extraInfo entry.
        if (!TextUtils.equals(this.setupStep.manager.kdsLock.getExt().getModelNumber(), modelNumber)) {
            this.setupStep.manager.kdsLock.getExt().setModelNumber(modelNumber);
        }
        this.setupStep.manager.schedule(this.setupStep.manager.readKeyTwoTask);
    }
}
