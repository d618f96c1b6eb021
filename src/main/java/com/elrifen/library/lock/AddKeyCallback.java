/*
 * Continues an add-key step. A lock failure ends the owning session through fail. A lock
 * acknowledgement posts addKeyTask with the key's code type and index, and passes null as the code
 * source.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;

public class AddKeyCallback implements AlfredCallback {

    public final BaseLockSession.AddKeyStep step;
    public final KdsLockKey key;

    public AddKeyCallback(BaseLockSession.AddKeyStep step, KdsLockKey key) {
        this.step = step;
        this.key = key;
    }

    @Override
    public void onFail(Object obj) {
        // The failure value must be an AlfredError; any other object throws ClassCastException
        // here, before fail is reached.
        AlfredError error = (AlfredError) obj;
        step.owner.fail(error);
    }

    @Override
    public void onSucc(Object obj) {
        byte[] data = (byte[]) obj;
        // addKeyTask reads {codeType, codeSrc, codeIndex}
        step.owner.postTask(step.owner.addKeyTask, String.valueOf(KdsLockKey.getCodeType(key.getType())), null,
                String.valueOf(key.getIndex()));
    }
}
