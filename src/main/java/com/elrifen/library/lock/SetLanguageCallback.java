/*
 * Closes a lock session once the set-language request answers. Success is traced and calls
 * finish(). Failure logs the AlfredError description and hands the error to fail().
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * Callback for set language request
 */
public class SetLanguageCallback implements AlfredCallback {

    public final BaseLockSession.SetLanguageOperation operation;

    public SetLanguageCallback(BaseLockSession.SetLanguageOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onSucc(Object data) {
        operation.session.trace("doSetLanguage success");
        operation.session.finish();
    }

    @Override
    public void onFail(Object error) {
        operation.session.error("doSetLanguage failed!(%s)", ((AlfredError) error).toDescription());
        operation.session.fail((AlfredError) error);
    }

}
