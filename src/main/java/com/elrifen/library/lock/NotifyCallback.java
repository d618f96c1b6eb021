/*
 * Adapts ResponseListener results to an AlfredCallback: errors are logged as a warning and passed
 * to onFail, data goes to onSucc, and the command byte is ignored. A null callback turns both into
 * no-ops, apart from the warning.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class NotifyCallback implements ResponseListener {

    public final BleManager manager;

    public final AlfredCallback callback;

    public NotifyCallback(
            BleManager manager, AlfredCallback callback
    ) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onError(byte command, AlfredError error) {
        this.manager.warn("NotifyCallback onAbnormal(%s)", error.toDescription());
        if (this.callback != null) {
            this.callback.onFail(error);
        }
    }

    @Override
    public void onSuccess(byte command, byte[] data) {
        if (this.callback != null) this.callback.onSucc(data);
    }
}
