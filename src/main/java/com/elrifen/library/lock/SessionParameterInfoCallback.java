/*
 * Handles the reply to a BaseLockSession parameter-info read and chooses the session's next step.
 * On success the bytes are stored on the session's lock through setParameterInfo with -125. On
 * failure only a log line is written. In both cases, retry set to true hands control to
 * BaseLockSession.fillInfo, and false schedules readSystemIdTask, so a failed read does not end
 * the sequence.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class SessionParameterInfoCallback implements AlfredCallback<byte[], AlfredError> {
    public final boolean retry;
    public final BaseLockSession.ParameterHandler handler;

    public SessionParameterInfoCallback(BaseLockSession.ParameterHandler parameterHandler, boolean more) {
        this.handler = parameterHandler;
        this.retry = more;
    }

    @Override
    public void onFail(AlfredError error) {
        handler.owner.error("getParameterInfoTask failed!(%s)", error.toDescription());
        if (retry) {
            BaseLockSession.fillInfo(handler.owner);
        } else {
            handler.owner.schedule(handler.owner.readSystemIdTask);
        }
    }

    @Override
    public void onSucc(byte[] info) {
        handler.owner.trace("# Get parameter info successfully");
        handler.owner.lock.setParameterInfo((byte) -125, info);
        if (retry) {
            BaseLockSession.fillInfo(handler.owner);
        } else {
            handler.owner.schedule(handler.owner.readSystemIdTask);
        }
    }
}
