/*
 * A mutable snapshot of a lock's remote state: ID, device type, online flag, locked state, and
 * signal strength with its time. It starts as UNKNOWN, offline, LOCKED and -100.
 */
package com.elrifen.library.model;

/**
 * 远程服务器（界面）返回锁的状态
 */
public class LockRemoteState {

    public String deviceID = null;
    public DeviceType deviceType = DeviceType.UNKNOWN;
    public boolean online = false;
    public AlfredLockInfo.Status status = AlfredLockInfo.Status.LOCKED;
    public int bleSignal = - 100;          // 信号强度
    public long bleSignalTime = 0;         // 信号时间

    public int getBleSignal() {
        return bleSignal;
    }

    public long getBleSignalTime() {
        return bleSignalTime;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public AlfredLockInfo.Status getStatus() {
        return status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setBleSignal(int bleSignal) {
        this.bleSignal = bleSignal;
    }

    public void setBleSignalTime(long bleSignalTime) {
        this.bleSignalTime = bleSignalTime;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Same mapping as AlfredLockInfo.setStatus(int): only 0x06 gives UNLOCKED, and every other
     * code, such as 0x05, gives LOCKED.
     */
    public void setStatus(int operate) {
        if (operate == 0x06) this.status = AlfredLockInfo.Status.UNLOCKED;
        else this.status = AlfredLockInfo.Status.LOCKED;
    }

    /**
     * Sets the state directly, without the code mapping.
     */
    public void setStatus(AlfredLockInfo.Status status) {
        this.status = status;
    }

}
