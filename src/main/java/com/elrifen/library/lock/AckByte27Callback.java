package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Relays failure to the wrapped callback, then releases the notify handler of code 27.
 */
public class AckByte27Callback implements AlfredCallback
{
    public final BleManager manager;

    public final AlfredCallback callback;

    public AckByte27Callback(
            BleManager manager, AlfredCallback callback
    )
    {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;

        // The callback may be null. The handler is released regardless.
        if (this.callback != null) this.callback.onFail(error);

        this.manager.transceiver.frameHandler.unregister((byte) 27);
    }

    /**
     * Success is not forwarded to the wrapped callback.
     */
    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

    }
}
