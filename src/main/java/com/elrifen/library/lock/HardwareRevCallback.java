package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

/**
 * Reads the hardware revision, then always continues to the software step.
 */
public class HardwareRevCallback implements AlfredCallback {

    public final BaseLockSession.HardwareRevTask task;

    public HardwareRevCallback(BaseLockSession.HardwareRevTask task) { this.task = task; }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("getHardwareRevTask failed!(%s)", error.toDescription());
        this.task.session.schedule(this.task.session.softwareStep);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String hardwareRev = ByteCodec.toText(response);
        this.task.session.trace("We got hardwareRev \"%s\"", hardwareRev);
        // Only a changed value is stored and recorded in changes under "hardversion".
        if (!TextUtils.equals(this.task.session.lockInfo.getExt().getHardwareVer(), hardwareRev)) {
            this.task.session.lockInfo.getExt().setHardwareVer(hardwareRev);
            this.task.session.changes.put("hardversion", this.task.session.lockInfo.getExt().getHardwareVer());
        }
        this.task.session.schedule(this.task.session.softwareStep);
    }
}
