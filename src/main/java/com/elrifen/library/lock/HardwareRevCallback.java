/*
 * Handles the hardware revision read in a lock session's info chain. Both outcomes schedule
 * readSoftwareRevTask, so a failure is logged and skipped. On success the printable string is
 * stored on the lock's ext record.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class HardwareRevCallback implements AlfredCallback {

    public final BaseLockSession.HardwareRevTask task;

    public HardwareRevCallback(BaseLockSession.HardwareRevTask task) { this.task = task; }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("getHardwareRevTask failed!(%s)", error.toDescription());
        this.task.session.schedule(this.task.session.readSoftwareRevTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String hardwareRev = ByteCodec.toPrintableString(response);
        this.task.session.trace("We got hardwareRev \"%s\"", hardwareRev);
        // A null stored value counts as different under TextUtils.equals; only a changed value
        // adds the "hardversion" entry to extraInfo.
        if (!TextUtils.equals(this.task.session.lock.getExt().getHardwareVer(), hardwareRev)) {
            this.task.session.lock.getExt().setHardwareVer(hardwareRev);
            this.task.session.extraInfo.put("hardversion", this.task.session.lock.getExt().getHardwareVer());
        }
        this.task.session.schedule(this.task.session.readSoftwareRevTask);
    }
}
