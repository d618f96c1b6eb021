/*
 * Decodes the lock's feature bitmask into twenty boolean flags and exposes each flag through a
 * getter. setValue is the only method here that sets the flags, and every flag is false until it
 * is called. The getters read the last decoded state, and toString prints all twenty flags for
 * logging.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;

/**
 * 锁端功能 API
 */
public class AlfredLockFunctions extends BaseComponent {
    public boolean supportPassword;
    public boolean supportRFID;
    public boolean supportFingerprint;
    public boolean supportRemoteUnlock;
    public boolean supportAwayMode;
    public boolean supportRTC;
    public boolean supportIrisID;
    public boolean supportVoiceID;
    public boolean supportOneButtonUnlock;
    public boolean supportAutoLock;
    public boolean supportDoorMagnet;
    public boolean supportVeinID;
    public boolean supportFaceID;
    public boolean supportSafeMode;
    public boolean supportInsideLock;
    public boolean supportBluetooth;
    public boolean supportInfrared;

    public boolean supportInitMasterCodes;
    public boolean supportManageMode;
    public boolean supportReportAPI;

    /**
     * Access card support is read from the RFID bit (0x0002), and there is no separate flag for
     * it.
     */
    public boolean isSupportAccessCard() {
        return supportRFID;
    }

    /**
     * @return 是否支持自动上锁
     */
    public boolean isSupportAutoLock() {
        return supportAutoLock;
    }

    /**
     * @return 是否支持离家布撤防
     */
    public boolean isSupportAwayMode() {
        return supportAwayMode;
    }

    /**
     * @return 是否支持蓝牙
     */
    public boolean isSupportBluetooth() {
        return supportBluetooth;
    }

    /**
     * @return 是否支持门磁功能
     */
    public boolean isSupportDoorMagnet() {
        return supportDoorMagnet;
    }

    public boolean isSupportFaceID() {
        return supportFaceID;
    }

    /**
     * @return 是否支持指纹功能
     */
    public boolean isSupportFingerprint() {
        return supportFingerprint;
    }

    /**
     * @return 是否支持红外功能
     */
    public boolean isSupportInfrared() {
        return supportInfrared;
    }

    /**
     * @return 是否支持初始管理密码
     */
    public boolean isSupportInitMasterCodes() {
        return supportInitMasterCodes;
    }

    /**
     * @return 是否支持内侧锁
     */
    public boolean isSupportInsideLock() {
        return supportInsideLock;
    }

    public boolean isSupportIrisID() {
        return supportIrisID;
    }

    public boolean isSupportManageMode() {
        return supportManageMode;
    }

    /**
     * @return 是否支持一键操作
     */
    public boolean isSupportOneButtonUnlock() {
        return supportOneButtonUnlock;
    }

    /**
     * @return 是否支持密码
     */
    public boolean isSupportPassword() {
        return supportPassword;
    }

    /**
     * @return 是否支持 RTC
     */
    public boolean isSupportRTC() {
        return supportRTC;
    }

    public boolean isSupportRemoteUnlock() {
        return supportRemoteUnlock;
    }

    public boolean isSupportReportAPI() {
        return supportReportAPI;
    }

    /**
     * @return 是否支持安全模式
     */
    public boolean isSupportSafeMode() {
        return supportSafeMode;
    }

    /**
     * @return 是否支持静脉识别
     */
    public boolean isSupportVeinID() {
        return supportVeinID;
    }

    public boolean isSupportVoiceID() {
        return supportVoiceID;
    }

    public void setValue(int value) {
        // Logs the raw value in binary before decoding, so the bits can be checked against the
        // flags below.
        trace("Lock Functions: %s", ByteCodec.toBinaryString(value));
        // Each flag is true when its bit is set. Bits 0 through 19 map in order from password
        // (0x0001) to report API (0x80000), and higher bits are ignored. Every call rewrites all
        // twenty flags, so a bit that is cleared in a later value turns its flag off. Example:
        // 0x0205 sets password (0x0001), fingerprint (0x0004) and auto lock (0x0200) and leaves
        // the rest false.
        supportPassword = (value & 0x0001) > 0;
        supportRFID = (value & 0x0002) > 0;
        supportFingerprint = (value & 0x0004) > 0;
        supportRemoteUnlock = (value & 0x0008) > 0;
        supportAwayMode = (value & 0x0010) > 0;
        supportRTC = (value & 0x0020) > 0;
        supportIrisID = (value & 0x0040) > 0;
        supportVoiceID = (value & 0x0080) > 0;
        supportOneButtonUnlock = (value & 0x0100) > 0;
        supportAutoLock = (value & 0x0200) > 0;
        supportDoorMagnet = (value & 0x0400) > 0;
        supportVeinID = (value & 0x0800) > 0;
        supportFaceID = (value & 0x1000) > 0;
        supportSafeMode = (value & 0x2000) > 0;
        supportInsideLock = (value & 0x4000) > 0;
        supportBluetooth = (value & 0x8000) > 0;
        // Bits 16 to 19 lie above the low two bytes, so a value that holds only 16 bits leaves
        // infrared and the three flags below it false.
        supportInfrared = (value & 0x10000) > 0;

        // These three flags sit in bits 17 to 19 and are printed last by toString.
        supportInitMasterCodes = (value & 0x20000) > 0;
        supportManageMode = (value & 0x40000) > 0;
        supportReportAPI = (value & 0x80000) > 0;
    }

    @Override
    public String toString() {
        // Prints every flag in field order, one per line, with each line tab-indented and ending
        // in a newline.
        return "======== Print Lock Functions ========\n" +
                "\tSupport Password         : " + supportPassword + '\n' +
                "\tSupport RFID             : " + supportRFID + '\n' +
                "\tSupport Fingerprint      : " + supportFingerprint + '\n' +
                "\tSupport RemoteUnlock     : " + supportRemoteUnlock + '\n' +
                "\tSupport AwayMode         : " + supportAwayMode + '\n' +
                "\tSupport RTC              : " + supportRTC + '\n' +
                "\tSupport IrisID           : " + supportIrisID + '\n' +
                "\tSupport VoiceID          : " + supportVoiceID + '\n' +
                "\tSupport OneButtonUnlock  : " + supportOneButtonUnlock + '\n' +
                "\tSupport AutoLock         : " + supportAutoLock + '\n' +
                "\tSupport DoorMagnet       : " + supportDoorMagnet + '\n' +
                "\tSupport VeinID           : " + supportVeinID + '\n' +
                "\tSupport FaceID           : " + supportFaceID + '\n' +
                "\tSupport SafeMode         : " + supportSafeMode + '\n' +
                "\tSupport InsideLock       : " + supportInsideLock + '\n' +
                "\tSupport Bluetooth        : " + supportBluetooth + '\n' +
                "\tSupport Infrared         : " + supportInfrared + '\n' +
                "\tSupport InitMasterCodes  : " + supportInitMasterCodes + '\n' +
                "\tSupport ManageMode       : " + supportManageMode + '\n' +
                "\tSupport ReportAPI        : " + supportReportAPI + '\n';
    }
}
