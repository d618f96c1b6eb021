/*
 * Handles a lock session's base-info read and picks the next step. On success it merges the map
 * returned by lock.setBaseInfo into extraInfo, reads the lock time from the response and copies it
 * into the result when that is lock info. Both outcomes then branch the same way on the device
 * type and the awayMode flag fixed at construction.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockInfo;

public class SessionBaseInfoCallback implements AlfredCallback {

    public final BaseLockSession.BaseInfoTask task;
    public final boolean awayMode;

    public SessionBaseInfoCallback(BaseLockSession.BaseInfoTask task, boolean awayMode) {
        this.task = task;
        this.awayMode = awayMode;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("doGetBaseInfo failed!(%s)", error.toDescription());

        // ML2 devices always continue to readParameterInfoTask with awayMode as its single
        // argument; otherwise awayMode ends the chain in fillInfo, and without it the chain goes
        // on to readSystemIdTask.
        if(this.task.session.lock.isDeviceML2()) {
            this.task.session.readParameterInfoTask.args = new Boolean[]{this.awayMode};
            this.task.session.schedule(this.task.session.readParameterInfoTask);
            return;
        }
        if(this.awayMode) {
            BaseLockSession.fillInfo(this.task.session);
            return;
        }
        this.task.session.schedule(this.task.session.readSystemIdTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        this.task.session.extraInfo.putAll(this.task.session.lock.setBaseInfo(response));

        // The timestamp is read at byte offset 16 of the response and logged in the lock's own
        // time zone.
        long time = LockFrameUtils.readTimestamp(response, 16);
        this.task.session.trace("# Lock time             : %s (%d)", LockFrameUtils.formatTimestamp(
                time,
                "yyyy-MM-dd HH:mm:ss Z",
                this.task.session.lock.getExt().getTimeZone()
        ), time);

        // Only an AlfredLockInfo result receives the lock time; other result types leave it unset.
        if (this.task.session.getResult() instanceof AlfredLockInfo) {
            ((AlfredLockInfo) this.task.session.getResult()).setLockTime(time);
        }

        if(this.task.session.lock.isDeviceML2()) {
            this.task.session.readParameterInfoTask.args = new Boolean[]{this.awayMode};
            this.task.session.schedule(this.task.session.readParameterInfoTask);
            return;
        }
        if(this.awayMode) {
            BaseLockSession.fillInfo(this.task.session);
            return;
        }
        this.task.session.schedule(this.task.session.readSystemIdTask);
    }
}
