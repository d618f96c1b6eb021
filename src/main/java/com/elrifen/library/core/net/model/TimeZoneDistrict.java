/*
 * One district entry of TimeZoneInfo, pairing a time zone name and UTC string with the district's
 * name in nine languages, each read from a language-code JSON key. All fields are public, so the
 * getters and setters are plain passthroughs, and both Gson and callers can fill them.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class TimeZoneDistrict {
    /**
     * Uses the same tzName and tzUtc keys as TimeZoneBean.
     */
    @SerializedName("tzName")
    public String name;
    @SerializedName("tzUtc")
    public String utc;
    /**
     * Each language field is null when its key is absent from the reply.
     */
    @SerializedName("en")
    public String english;
    /**
     * Read from zh.
     */
    @SerializedName("zh")
    public String chinese;
    @SerializedName("es")
    public String spanish;
    @SerializedName("fr")
    public String french;
    /**
     * Read from de.
     */
    @SerializedName("de")
    public String deutsch;
    @SerializedName("pt")
    public String portuguese;
    @SerializedName("it")
    public String italian;
    @SerializedName("ko")
    public String korean;
    /**
     * Read from jp, not ja, so data keyed ja leaves this field null.
     */
    @SerializedName("jp")
    public String japanese;

    public String getChinese() {
        return chinese;
    }

    public String getDeutsch() {
        return deutsch;
    }

    public String getEnglish() {
        return english;
    }

    public String getFrench() {
        return french;
    }

    public String getItalian() {
        return italian;
    }

    public String getJapanese() {
        return japanese;
    }

    public String getKorean() {
        return korean;
    }

    public String getName() {
        return name;
    }

    public String getPortuguese() {
        return portuguese;
    }

    public String getSpanish() {
        return spanish;
    }

    public String getUTC() {
        return utc;
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public void setDeutsch(String deutsch) {
        this.deutsch = deutsch;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public void setFrench(String french) {
        this.french = french;
    }

    public void setItalian(String italian) {
        this.italian = italian;
    }

    public void setJapanese(String japanese) {
        this.japanese = japanese;
    }

    public void setKorean(String korean) {
        this.korean = korean;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortuguese(String portuguese) {
        this.portuguese = portuguese;
    }

    public void setSpanish(String spanish) {
        this.spanish = spanish;
    }

    public void setUTC(String utc) {
        this.utc = utc;
    }
}
