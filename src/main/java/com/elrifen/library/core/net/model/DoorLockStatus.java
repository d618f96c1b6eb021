/*
 * Door lock status on top of the shared device status, adding the lock state, a malfunction flag,
 * and a BLE signal with its timestamp.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class DoorLockStatus extends DeviceStatus {
    @SerializedName("lockStatus")
    public int lockStatus;
    @SerializedName("malfunction")
    public int failure;

    @SerializedName("blesignal")
    public int bleSignal;//ble signal
    @SerializedName("blesignalTs")
    public long bleSignalTime;//ble 信号的生成时间戳

    public int getBleSignal() {
        return bleSignal;
    }

    public long getBleSignalTime() {
        return bleSignalTime;
    }

    // maps the raw lock flag to a device state code
    public int getLockStatus() {
        // A lockStatus of 1 yields 6, and any other value, including 0 or an unset field, yields
        // 7. setLockStatus stores the raw flag, not the returned code.
        return lockStatus == 1 ? 6 : 7;
    }

    public boolean isFailure() {
        return failure != 0;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }
}
