/*
 * Holds a lock's system ID, two passwords and a time-zone ID as strings, in the form Gson reads
 * and writes under the SerializedName keys. Byte-array setters encode values on the way in and
 * byte getters decode them on the way out. The String accessors pass the stored text through
 * untouched, so both kinds of access must agree on one stored form.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.lock.LockFrameUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.TimeZone;

public class SimpleLock implements Serializable {

    @SerializedName("systemId")
    public String systemID;
    @SerializedName("password1")
    public String password1;
    @SerializedName("password2")
    public String password2;
    @SerializedName("timezone")
    public String timeZone = TimeZone.getDefault().getID();

    /**
     * Runs the stored text through LockFrameUtils.decryptString and then turns the resulting hex
     * into bytes, the reverse of the path setPassword1(byte[]) takes.
     */
    public byte[] getPassword1() {
        return ByteCodec.hexToBytes(LockFrameUtils.decryptString(password1));
    }

    public String getPassword1String() {
        return password1;
    }

    public byte[] getPassword2() {
        return ByteCodec.hexToBytes(LockFrameUtils.decryptString(password2));
    }

    public String getPassword2String() {
        return password2;
    }

    public byte[] getSystemID() {
        return ByteCodec.hexToBytes(systemID);
    }

    public String getSystemIDString() {
        return systemID;
    }

    /**
     * Falls back to the device default when the stored ID is null or empty. TimeZone.getTimeZone
     * returns GMT rather than null for an unrecognised ID, so a bad ID yields GMT here, not the
     * default.
     */
    public TimeZone getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        if (!TextUtils.isEmpty(this.timeZone)) {
            TimeZone tz = TimeZone.getTimeZone(this.timeZone);
            if (tz != null) {
                timeZone = tz;
            }
        }
        return timeZone;
    }

    public String getTimeZoneValue() {
        return timeZone;
    }

    public boolean hasPassword2() {
        return !TextUtils.isEmpty(password2);
    }

    /**
     * Stores the text as given, so it must already be in the encrypted hex form that getPassword1
     * decodes.
     */
    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public void setPassword1(byte[] password1) {
        this.password1 = LockFrameUtils.encryptHex(password1);
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public void setPassword2(byte[] password2) {
        this.password2 = LockFrameUtils.encryptHex(password2);
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID;
    }

    public void setSystemID(byte[] systemID) {
        this.systemID = ByteCodec.bytesToHex(systemID);
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
