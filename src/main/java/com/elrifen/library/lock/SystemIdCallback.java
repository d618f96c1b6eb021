/*
 * Handles the system ID read in a lock session's info chain. Both outcomes schedule
 * readModelNumberTask, so a failed read is logged without stopping the chain. On success the raw
 * bytes are logged as hex and compared byte by byte with the stored ID.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;

public class SystemIdCallback implements AlfredCallback {

    public final BaseLockSession.SystemIdStep step;

    public SystemIdCallback(BaseLockSession.SystemIdStep step) {
        this.step = step;
    }

    @Override
    public void onFail(Object obj) {
        AlfredError error = (AlfredError) obj;
        step.owner.error("getSystemIdTask failed!(%s)", error.toDescription());
        step.owner.schedule(step.owner.readModelNumberTask);
    }

    @Override
    public void onSucc(Object obj) {
        byte[] data = (byte[]) obj;
        step.owner.trace("We got systemID \"%s\"", ByteCodec.bytesToHex(data));
        // systemId is written to extraInfo only when it differs from the stored value.
        if (!Arrays.equals(step.owner.lock.getExt().getSystemID(), data)) {
            step.owner.lock.getExt().setSystemID(data);
            step.owner.extraInfo.put("systemId",
                    step.owner.lock.getExt().getSystemIDString());
        }
        step.owner.schedule(step.owner.readModelNumberTask);
    }
}
