package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;

public interface ResponseListener {
    /**
     * Receives the command byte and payload of a completed request.
     */
    void onSuccess(byte command, byte[] data);
    void onError(byte command, AlfredError error);
}
