package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Same adapter shape as NotifyCallback. The command byte is dropped, and the data goes to the
 * callback.
 */
public class RecordNotifyCallback implements ResponseListener {

    public final BleManager manager;

    public final AlfredCallback callback;

    public RecordNotifyCallback(
            BleManager manager, AlfredCallback callback
    ) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onError(byte command, AlfredError error) {
        this.manager.warn("NotifyCallback onAbnormal(%s)", error.toDescription());
        // Without a callback, the error is only logged.
        if (this.callback != null) {
            this.callback.onFail(error);
        }
    }

    @Override
    public void onSuccess(byte command, byte[] data) {
        if (this.callback != null) this.callback.onSucc(data);
    }
}
