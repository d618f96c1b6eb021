/*
 * Turns a notify listener's outcome into an AlfredCallback call: frames go to onSucc, and errors
 * are logged through the manager and then go to onFail. With a null callback, only the log
 * remains.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class ResponseAdapter implements ResponseListener {

    public final BleManager manager;
    public final AlfredCallback callback;

    public ResponseAdapter(BleManager manager, AlfredCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onError(byte mCmd, AlfredError errorMsg) {
        manager.warn("NotifyCallback onAbnormal(%s)", errorMsg.toDescription());
        if (callback != null) {
            callback.onFail(errorMsg);
        }
    }

    @Override
    public void onSuccess(byte mCmd, byte[] frame) {
        if (callback != null) {
            callback.onSucc(frame);
        }
    }
}
