/*
 * Gson target that maps door-lock capability keys to typed Capability entries. The type argument
 * of each field decides how Gson converts the value inside that entry, and each getter returns its
 * field unchanged.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

public class KdsLockCapabilities extends Capabilities{
    public static final long serialVersionUID = 6678271109276133937L;
    @SerializedName("autolock")
    public Capability<Double> autoLock;
    /**
     * The JSON key is "RFID", and the value is exposed through getAccessCard.
     */
    @SerializedName("RFID")
    public Capability<Object> rfid;
    @SerializedName("maxaccesscard")
    public Capability<Double> maxaccesscard;
    @SerializedName("maxschedule")
    public Capability<Double> maxschedule;
    @SerializedName("fingerprint")
    public Capability<Object> fingerprint;
    @SerializedName("maxfingerprint")
    public Capability<Double> maxfingerprint;
    @SerializedName("faceid")
    public Capability<Object> faceID;
    @SerializedName("maxpinkey")
    public Capability<Double> maxpinkey;
    /**
     * Read from the "hijack" key and exposed as the duress key.
     */
    @SerializedName("hijack")
    public Capability<Double> duressKey;
    @SerializedName("voice")
    public Capability<Double> voice;
    @SerializedName("safemode")
    public Capability<Double> safeMode;
    @SerializedName("doorsensor")
    public Capability<Double> doorsensor;
    @SerializedName("autounlock")
    public Capability<Object> autoUnlock;
    /**
     * Read from the "aislemode" key and returned by getCorridorMode.
     */
    @SerializedName("aislemode")
    public Capability<Double> corridor;
    /**
     * Read from the "leavemode" key and exposed as away mode.
     */
    @SerializedName("leavemode")
    public Capability<Double> awayMode;
    @SerializedName("insidelock")
    public Capability<Double> insideLock;
    /**
     * The only entry typed as String. The others use Double or Object.
     */
    @SerializedName("language")
    public Capability<String> language;

    public Capability<Double> getAutoLock() {
        return autoLock;
    }

    public Capability<Object> getAccessCard() {
        return rfid;
    }

    public Capability<Double> getMaxAccessCard() {
        return maxaccesscard;
    }

    public Capability<Double> getMaxSchedule() {
        return maxschedule;
    }

    public Capability<Object> getFingerprint() {
        return fingerprint;
    }

    public Capability<Double> getMaxFingerprint() {
        return maxfingerprint;
    }

    public Capability<Object> getFaceID() {
        return faceID;
    }

    public Capability<Double> getMaxPinKey() {
        return maxpinkey;
    }

    public Capability<Double> getDuressKey() {
        return duressKey;
    }

    public Capability<Double> getVoice() {
        return voice;
    }

    public Capability<Double> getSafeMode() {
        return safeMode;
    }

    public Capability<Double> getDoorsensor() {
        return doorsensor;
    }

    public Capability<Object> getAutoUnlock() {
        return autoUnlock;
    }

    public Capability<Double> getCorridorMode() {
        return corridor;
    }

    public Capability<Double> getAwayMode() {
        return awayMode;
    }

    public Capability<Double> getInsideLock() {
        return insideLock;
    }

    public Capability<String> getLanguage() {
        return language;
    }
}
