/*
 * Handles the software revision read, the last step of a lock session's info chain. Both outcomes
 * call fillInfo, so a failed read is logged and the session completes with the values gathered so
 * far. On success the printable string is stored on the lock's ext record.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class SoftwareRevCallback implements AlfredCallback {

    public final BaseLockSession.SoftwareRevTask task;

    public SoftwareRevCallback(BaseLockSession.SoftwareRevTask task) { this.task = task; }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("getSoftwareRevTask failed!(%s)", error.toDescription());
        BaseLockSession.fillInfo(this.task.session);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String softwareRev = ByteCodec.toPrintableString(response);
        this.task.session.trace("We got softwareRev \"%s\"", softwareRev);
        // A null stored value counts as different under TextUtils.equals; only a changed value
        // adds the "softversion" entry to extraInfo.
        if (!TextUtils.equals(this.task.session.lock.getExt().getSoftwareVer(), softwareRev)) {
            this.task.session.lock.getExt().setSoftwareVer(softwareRev);
            this.task.session.extraInfo.put("softversion", this.task.session.lock.getExt().getSoftwareVer());
        }
        BaseLockSession.fillInfo(this.task.session);
    }
}
