/*
 * Gson reply to a BLE command sent over the access point, carrying the sequence number, a status
 * and an error code. Its getters turn the raw numbers into a CommandResultBean.Status and, through
 * BleLockRetCode, into an AlfredError.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.core.model.BleLockRetCode;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CommandResultBean;
import com.google.gson.annotations.SerializedName;

public class APConfigBleResponseBean extends APConfigResponseBean {

    @SerializedName("seq")
    public int sequence;
    @SerializedName("status")
    public int status;
    @SerializedName("err")
    public int errorCode;

    /**
     * Builds a reply locally from an error: status becomes 2 and the error's ordinal becomes the
     * code.
     */
    public APConfigBleResponseBean(AlfredError error) {
        status = 2;
        errorCode = error.ordinal();
    }

    public AlfredError getError() {
        return BleLockRetCode.valueFrom((byte) errorCode).toError();
    }

    public int getErrorValue() {
        return errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public CommandResultBean.Status getStatus() {
        return CommandResultBean.Status.valueFrom(status);
    }

    public int getStatusValue() {
        return status;
    }

}
