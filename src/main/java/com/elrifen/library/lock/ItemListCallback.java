/*
 * Appends one delivered batch of lock records to the result list held by a LockKeyManager item
 * step, then finishes that step. A failure fails the step with the received error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * List result callback.
 *
 */

public class ItemListCallback implements AlfredCallback<List<AlfredLockRecord>, AlfredError> {
    public final LockKeyManager.ItemHandler handler;

    public ItemListCallback(LockKeyManager.ItemHandler itemHandler) {
        this.handler = itemHandler;
    }

    @Override
    public void onFail(AlfredError error) {
        handler.owner.fail(error);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSucc(List<AlfredLockRecord> datas) {
        // The owner's current result must be an ArrayList, and null or any other type fails the
        // step with INTERNAL_ERROR. For example, a result list holding two records ends with five
        // after a three-record batch, and finish then reports success.
        if (handler.owner.getResult() instanceof ArrayList) {
            ((List) handler.owner.getResult()).addAll(datas);
            handler.owner.finish();
        } else {
            handler.owner.error("WTF?!");
            handler.owner.fail(AlfredError.INTERNAL_ERROR);
        }
    }
}
