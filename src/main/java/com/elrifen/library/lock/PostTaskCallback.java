/*
 * Continues a chain after a preceding step. On success it ignores the returned bytes and posts the
 * owning session's addKeyTask with the parameters given at construction. On failure it passes the
 * error to that session's fail.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class PostTaskCallback implements AlfredCallback<byte[], AlfredError> {

    public final BaseLockSession.ConnectionHolder owner;
    public final String[] params;

    public PostTaskCallback(BaseLockSession.ConnectionHolder owner, String[] params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void onFail(AlfredError value) {
        owner.session.fail(value);
    }

    @Override
    public void onSucc(byte[] value) {
        owner.session.postTask(owner.session.addKeyTask, params);
    }
}
