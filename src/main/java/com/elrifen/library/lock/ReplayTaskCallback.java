/*
 * Continues a chain after a preceding step. On success it ignores the returned bytes and posts the
 * key manager's addKeyDoneTask with the parameters given at construction. On failure it passes the
 * error to that manager's fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class ReplayTaskCallback implements AlfredCallback<byte[], AlfredError> {

    public final LockKeyManager.ReplayHolder owner;
    public final String[] params;

    public ReplayTaskCallback(LockKeyManager.ReplayHolder owner, String[] params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void onFail(AlfredError value) {
        owner.keyManager.fail(value);
    }

    @Override
    public void onSucc(byte[] value) {
        owner.keyManager.postTask(owner.keyManager.addKeyDoneTask, params);
    }
}
