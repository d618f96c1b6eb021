/*
 * Handles the model number read in a lock session's info chain. Both outcomes schedule
 * readFirmwareRevTask, so a failed read is logged but the chain continues. On success the
 * printable string is stored on the lock's ext record.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class ModelNumberCallback implements AlfredCallback {

    public final BaseLockSession.ModelNumberTask task;

    public ModelNumberCallback(BaseLockSession.ModelNumberTask task) {
        this.task = task;
    }

    @Override
    public void onFail(Object reason) {
        AlfredError error = (AlfredError) reason;
        this.task.session.error("getModelNumberTask failed!(%s)", error.toDescription());
        this.task.session.schedule(this.task.session.readFirmwareRevTask);
    }

    @Override
    public void onSucc(Object result) {
        byte[] response = (byte[]) result;

        String modelNumber = ByteCodec.toPrintableString(response);
        this.task.session.trace("We got modelNumber \"%s\"", modelNumber);
        // A null stored value counts as different under TextUtils.equals; only a changed value
        // adds the "modelnum" entry to extraInfo.
        if (!TextUtils.equals(this.task.session.lock.getExt().getModelNumber(), modelNumber)) {
            this.task.session.lock.getExt().setModelNumber(modelNumber);
            this.task.session.extraInfo.put("modelnum", this.task.session.lock.getExt().getModelNumber());
        }
        this.task.session.schedule(this.task.session.readFirmwareRevTask);
    }
}
