/*
 * Holds one lock's identity, versions, on/off settings, voice, language, battery level and lock
 * time as public mutable fields, and passes them between Android components as a Parcelable.
 * CREATOR calls the Parcel constructor, which reads fields in exactly the order writeToParcel
 * writes them. Enums travel as their names and booleans as single bytes. Setters that take raw
 * values convert them through the nested enums: an int becomes a Status or Voice and a string
 * becomes a Language, with a fixed fallback for anything unrecognised.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLock;

public class AlfredLockInfo implements Parcelable {

    // 设备ID
    public String systemID = null;
    // 型号码
    public String modelNumber = null;
    // 机身码
    public String serialNumber = null;
    // 固件版本
    public String firmwareRevision = null;
    // 硬件版本
    public String hardwareRevision = null;
    // 软件版本
    public String softwareRevision = null;

    // 开关锁状态
    public Status status = Status.LOCKED;
    // 内门把锁
    public boolean insideDeadLock = false;
    // 是否为初始状态
    public boolean initialMasterPinCode = false;
    // 自动锁
    public boolean autoLock = false;
    // 离家模式
    public boolean awayMode = false;
    // 节电模式
    public boolean powerSaveMode = false;

    // 语音模式
    public Voice voice = Voice.LOUD;
    // 语言选择
    public Language language = Language.en;
    // 电池电量
    public int batteryPower = 100;

    /**
     * Only getLockTime, setLockTime and the parcel methods touch this value, and none of them
     * converts it.
     */
    public long lockTime = 0;

    /**
     * Leaves every field at its declared default: LOCKED, LOUD voice, en, battery 100, all flags
     * false and all strings null.
     */
    public AlfredLockInfo() {}

    /**
     * Reads fields in the same order writeToParcel writes them. Changing either order without the
     * other shifts every later value onto the wrong field.
     */
    public AlfredLockInfo(Parcel in) {
        systemID = in.readString();
        modelNumber = in.readString();
        serialNumber = in.readString();
        firmwareRevision = in.readString();
        hardwareRevision = in.readString();
        softwareRevision = in.readString();

        // valueOf needs an exact constant name, which writeToParcel supplies through
        // status.name().
        status = Status.valueOf(in.readString());
        // Any non-zero byte reads as true, which matches the 0x1/0x0 bytes written for each flag.
        insideDeadLock = in.readByte() != 0;
        initialMasterPinCode = in.readByte() != 0;
        autoLock = in.readByte() != 0;
        awayMode = in.readByte() != 0;
        powerSaveMode = in.readByte() != 0;

        voice = Voice.valueOf(in.readString());
        language = Language.valueOf(in.readString());
        batteryPower = in.readInt();
        lockTime = in.readLong();
    }

    /**
     * Lets Android rebuild instances and arrays from a Parcel by delegating to the Parcel
     * constructor.
     */
    public static final Creator<AlfredLockInfo> CREATOR = new Creator<AlfredLockInfo>() {

        @Override
        public AlfredLockInfo createFromParcel(Parcel source) {
            return new AlfredLockInfo(source);
        }

        @Override
        public AlfredLockInfo[] newArray(int size) {
            return new AlfredLockInfo[size];
        }
    };

    public int getBatteryPower() {
        return batteryPower;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public Language getLanguage() {
        return language;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public Voice getVoice() {
        return voice;
    }

    public Status getStatus() {
        return status;
    }

    public String getSystemID() {
        return systemID;
    }

    public boolean isAutoLock() {
        return autoLock;
    }

    public boolean isAwayMode() {
        return awayMode;
    }

    public boolean isInitialMasterPinCode() {
        return initialMasterPinCode;
    }

    public boolean isInsideDeadLock() {
        return insideDeadLock;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    public void setAwayMode(boolean awayMode) {
        this.awayMode = awayMode;
    }

    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public void setInitialMasterPinCode(boolean initialMasterPinCode) {
        this.initialMasterPinCode = initialMasterPinCode;
    }

    public void setInsideDeadLock(boolean insideDeadLock) {
        this.insideDeadLock = insideDeadLock;
    }

    /**
     * Unknown or null names fall back to en, so "de" gives en while "fr" gives fr.
     */
    public void setLanguage(String language) {
        this.language = Language.valueFrom(language);
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setPowerSaveMode(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    /**
     * Only the lock status STATUS_UNLOCKED (0x06) means unlocked; every other value, including
     * unknown codes, sets LOCKED.
     */
    public void setStatus(int operate) {
        if (operate == KdsLock.STATUS_UNLOCKED) this.status = Status.UNLOCKED;
        else this.status = Status.LOCKED;
    }
    /**
     * Sets the state directly, without the code mapping used by the int overload.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Maps 0 to MUTE and 1 to SOFTLY; any other value, such as 2 or -1, gives LOUD.
     */
    public void setVoice(int voice) {
        this.voice = Voice.valueFrom(voice);
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public long getLockTime() {
        return lockTime;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the format the Parcel constructor reads back, so a new field must go
     * at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(systemID);
        dest.writeString(modelNumber);
        dest.writeString(serialNumber);
        dest.writeString(firmwareRevision);
        dest.writeString(hardwareRevision);
        dest.writeString(softwareRevision);

        // Written as the constant name so that the reader can restore it with valueOf.
        dest.writeString(status.name());
        dest.writeByte((byte) (insideDeadLock ? 0x1 : 0x0));
        dest.writeByte((byte) (initialMasterPinCode ? 0x1 : 0x0));
        dest.writeByte((byte) (autoLock ? 0x1 : 0x0));
        dest.writeByte((byte) (awayMode ? 0x1 : 0x0));
        dest.writeByte((byte) (powerSaveMode ? 0x1 : 0x0));

        dest.writeString(voice.name());
        dest.writeString(language.name());
        dest.writeInt(batteryPower);
        dest.writeLong(lockTime);
    }


    /**
     * The constant names are also the strings accepted by valueFrom and written to the parcel, so
     * renaming one changes both.
     */
    public static enum Language {
        zh, en, fr, pt, es;

        /**
         * Scans the constants for an exact, case-sensitive name match; "EN" or null returns the
         * default en.
         */
        public static Language valueFrom(String language) {
            for (Language lang : values()) {
                if (TextUtils.equals(lang.name(), language))
                    return lang;
            }
            return en;
        }
    }

    public static enum Status {
        UNLOCKED,
        LOCKED
    }

    /**
     * Each constant carries the numeric code that valueFrom reads and toCode returns.
     */
    public static enum Voice {
        MUTE(0),
        SOFTLY(1),
        LOUD(2),;

        public int code;

        Voice(int code) {
            this.code = code;
        }

        /**
         * Reverses toCode for 0 and 1; every other code, valid or not, becomes LOUD.
         */
        public static Voice valueFrom(int code) {
            switch (code) {
                case 0:
                    return Voice.MUTE;
                case 1:
                    return Voice.SOFTLY;
                default:
                    return Voice.LOUD;
            }
        }

        public int toCode() {
            return code;
        }
    }
}
