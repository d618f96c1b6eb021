/*
 * Finishes the lock session after the set-voice request. Success is traced before finish().
 * Failure is logged with its description, then passed to fail() as an AlfredError.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for set voice request
 */
public class SetVoiceCallback implements AlfredCallback {

    public final BaseLockSession.SetVoiceOperation operation;

    public SetVoiceCallback(BaseLockSession.SetVoiceOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doSetVoice success");
        operation.session.finish();
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doSetVoice failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
