/*
 * Callback pair for a request that yields either info bytes or an AlfredError.
 */
package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;

public interface ResultListener {
    void onSuccess(byte[] info);
    void onError(AlfredError error);
}
