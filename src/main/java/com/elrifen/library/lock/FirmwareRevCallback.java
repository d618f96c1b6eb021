/*
 * Handles the firmware revision read in a lock session's info chain. Both outcomes schedule
 * readHardwareRevTask, so a failed read is logged but does not halt the chain. On success the
 * bytes become a printable string stored on the lock's ext record.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class FirmwareRevCallback implements AlfredCallback {

    public final BaseLockSession.FirmwareRevTask task;

    public FirmwareRevCallback(BaseLockSession.FirmwareRevTask task) { this.task = task; }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("getFirmwareRevTask failed!(%s)", error.toDescription());
        this.task.session.schedule(this.task.session.readHardwareRevTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String firmwareRev = ByteCodec.toPrintableString(response);
        this.task.session.trace("We got firmwareRev \"%s\"", firmwareRev);
        // TextUtils.equals is null-safe, so a missing stored version counts as a change; only a
        // change adds the "fwversion" entry to extraInfo.
        if (!TextUtils.equals(this.task.session.lock.getExt().getFirmwareVer(), firmwareRev)) {
            this.task.session.lock.getExt().setFirmwareVer(firmwareRev);
            this.task.session.extraInfo.put("fwversion", this.task.session.lock.getExt().getFirmwareVer());
        }
        this.task.session.schedule(this.task.session.readHardwareRevTask);
    }
}
