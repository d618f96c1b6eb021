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
        step.owner.goToStep(step.owner.stepIndex);
    }

    @Override
    public void onSucc(Object obj) {
        byte[] data = (byte[]) obj;
        step.owner.trace("We got systemID \"%s\"", ByteCodec.toHex(data));
        // systemId is written to params only when it differs from the stored value.
        if (!Arrays.equals(step.owner.lockInfo.getExt().getSystemID(), data)) {
            step.owner.lockInfo.getExt().setSystemID(data);
            step.owner.params.put("systemId",
                    step.owner.lockInfo.getExt().getSystemIDString());
        }
        step.owner.goToStep(step.owner.stepIndex);
    }
}
