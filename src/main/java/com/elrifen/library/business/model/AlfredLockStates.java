/*
 * Decodes the lock's status bitmask into flags plus a report API number and exposes them through
 * getters. setValue rewrites every field from one int. setInitialAdminCodes changes only one flag,
 * and the next setValue overwrites it.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;

/**
 * 锁的状态位信息
 */
public class AlfredLockStates extends BaseComponent {
    public boolean isObliqueLock;
    public boolean isMainLock;
    public boolean isInsideLock;

    public boolean isSafeMode;
    public boolean isInitialAdminCodes;
    public boolean isAutoLock;
    public boolean isAwayMode;
    public boolean isPowerSave;
    public boolean needCompatible;

    public int reportAPI;

    /**
     * @return 上报日志的API, 0x0：旧版 / 0x1：新版
     */
    public int getReportAPI() {
        return reportAPI;
    }

    /**
     * @return 是否已经开启自动上锁
     */
    public boolean isAutoLock() {
        return isAutoLock;
    }

    /**
     * @return 是否打开离家布撤防
     */
    public boolean isAwayMode() {
        return isAwayMode;
    }

    /**
     * @return 配置初始管理密码
     */
    public boolean isInitialAdminCodes() {
        return isInitialAdminCodes;
    }

    /**
     * 设置：旋钮朝向
     * 1：锁内侧 / 0：锁外侧
     * <p>
     * 判断：反过来解析
     */
    public boolean isInsideLock() {
        return isInsideLock;
    }

    /**
     * 设置：锁紧状态
     * 1:非上锁状态 / 0:上锁状态
     * <p>
     * 判断：反过来解析
     */
    public boolean isMainLock() {
        return isMainLock;
    }

    /**
     * @return VPN和Wi-Fi部分兼容性问题, true:需要 / false:不需要
     */
    public boolean isNeedCompatible() {
        return needCompatible;
    }

    /**
     * 锁件方向
     * <p>
     * 1：主锁 / 0：对面锁
     * <p>
     * 判断：反过来解析
     */
    public boolean isObliqueLock() {
        return isObliqueLock;
    }

    /**
     * @return 低功耗模式使能, 取反值: 1：低  0：高
     */
    public boolean isPowerSave() {
        return isPowerSave;
    }

    /**
     * @return 安全模式
     */
    public boolean isSafeMode() {
        return isSafeMode;
    }

    /**
     * @param initialAdminCodes 设置: 是否配置初始管理密码
     */
    public void setInitialAdminCodes(boolean initialAdminCodes) {
        this.isInitialAdminCodes = initialAdminCodes;
    }

    /**
     * 解析状态位
     */
    public void setValue(int value) {
        trace("Lock States: %s", ByteCodec.toBinaryString(value));
        // Five flags are inverted and are true when their bit is clear: 0x0001, 0x0002, 0x0004,
        // 0x0040 and 0x0200. The others are true when their bit is set, and bits 0x0008, 0x0010,
        // 0x0400 and 0x0800 are not read. Example: 0x2081 gives oblique lock false; main lock,
        // inside lock, initial admin codes, auto lock and power save true; safe mode, away mode
        // and needCompatible false; and report API 1.
        isObliqueLock = (value & 0x0001) == 0;
        isMainLock = (value & 0x0002) == 0;
        isInsideLock = (value & 0x0004) == 0;
        isSafeMode = (value & 0x0020) > 0;
        isInitialAdminCodes = (value & 0x0040) == 0;
        isAutoLock = (value & 0x0080) > 0;
        isAwayMode = (value & 0x0100) > 0;
        isPowerSave = (value & 0x0200) == 0;
        needCompatible = (value & 0x1000) > 0;
        // Shifting right by 13 turns bit 13 into 0 or 1, so reportAPI never holds any other value.
        reportAPI = (value & 0x2000) >> 13;
    }

    @Override
    public String toString() {
        // Labels isMainLock as "isLocked" and leaves out isObliqueLock, so the log lines do not
        // match the field names one to one.
        return "======== Print Lock States ========\n" +
                "\tisLocked              : " + isMainLock() + '\n' +
                "\tisInsideLock          : " + isInsideLock() + '\n' +
                "\tisSafeMode            : " + isSafeMode() + '\n' +
                "\tisInitialAdminCodes   : " + isInitialAdminCodes() + '\n' +
                "\tisAutoLock            : " + isAutoLock() + '\n' +
                "\tisAwayMode            : " + isAwayMode() + '\n' +
                "\tisPowerSave           : " + isPowerSave() + '\n' +
                "\tisNeedCompatible      : " + isNeedCompatible() + '\n' +
                "\treport API            : " + reportAPI + '\n';
    }
}
