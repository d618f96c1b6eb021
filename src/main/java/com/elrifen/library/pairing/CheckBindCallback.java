/*
 * Handles each reply to the check-bind poll sent by checkBindTask. Code 0 records the device id
 * and moves the flow to its next step. Code 7 interrupts the flow because another user has bound
 * the device. Any other code, or a failed request, polls again after 5 seconds, so polling has no
 * count limit and stops only on one of those outcomes or on a reset.
 */
package com.elrifen.library.pairing;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.net.model.TripartiteBindCheckResponse;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;

public class CheckBindCallback extends CloudCallback {
    public final WifiConfigFlow owner;

    public CheckBindCallback(WifiConfigFlow owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object entry) {
        TripartiteBindCheckResponse resp = (TripartiteBindCheckResponse) entry;
        owner.logFormatted("[No.%d] Request check bind return code %d", owner.checkBindCount,
                resp.getCode());
        switch (resp.getCode()) {
            case 0:
                owner.logFormatted("[No.%d] Device is bound successfully!", owner.checkBindCount);
                owner.checkBindCount = 0;
                // resetState reads this to report the bound device to the listener.
                owner.deviceId = resp.getDeviceID();
                owner.advanceStep();
                break;
            case 7:
                owner.logPairing("Device was bound by other people!");
                owner.postInterrupt(AlfredError.PAIRED_BY_OTHERS);
                break;
            default:
                owner.trace("Check bind result after %d seconds ...", 5);
                owner.postTask(5000L, owner.checkBindTask);
                break;
        }
    }

    @Override
    public void onFail(Object entry) {
        CloudError error = (CloudError) entry;
        owner.logFormatted("[No.%d] Request check bind failed! (%s)", owner.checkBindCount,
                error.getMsg());
        owner.trace("Check bind result after %d seconds ...", 5);
        // A network failure is not final; it schedules the same 5 s poll as an unknown code.
        owner.postTask(5000L, owner.checkBindTask);
    }
}
