/*
 * Finishes a lock session's power-save step: a failure is logged and ends the session through
 * fail, while any response ends it through finish without its bytes being read.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class PowerSaveModeCallback implements AlfredCallback {

    public final BaseLockSession.PowerSaveModeTask task;

    public PowerSaveModeCallback(BaseLockSession.PowerSaveModeTask task) { this.task = task; }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("doSetPowerSaveMode failed!(%s)", error.toDescription());
        this.task.session.fail(error);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;
        this.task.session.trace("doSetPowerSaveMode success");
        this.task.session.finish();
    }
}
