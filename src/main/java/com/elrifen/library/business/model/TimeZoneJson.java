/*
 * Gson mapping of one time-zone record: its zone name, numeric value, GMT text and a display name
 * per language, each bound to a short JSON key. Read-only getters expose the fields, and
 * TimeZoneItem reads them when it builds its entry.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

public class TimeZoneJson {
    @SerializedName("tzName")
    public String name;
    /**
     * Numeric zone value; a record without "tzValue" leaves it at 0, which TimeZoneItem copies as
     * is.
     */
    @SerializedName("tzValue")
    public int value;
    @SerializedName("en")
    public String english;
    @SerializedName("zh")
    public String chinese;
    @SerializedName("de")
    public String deutsch;
    /**
     * GMT text, which TimeZoneItem stores as its UTC string and returns from showArea.
     */
    @SerializedName("tzGmt")
    public String gmt;
    @SerializedName("fr")
    public String french;
    @SerializedName("ja")
    public String japanese;
    /**
     * Arabic name, mapped from the "ar" key; TimeZoneItem never copies it.
     */
    @SerializedName("ar")
    public String arabic;
    @SerializedName("es")
    public String spanish;
    @SerializedName("pt")
    public String portuguese;
    @SerializedName("ko")
    public String korean;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getEnglish() {
        return english;
    }

    public String getChinese() {
        return chinese;
    }

    public String getDeutsch() {
        return deutsch;
    }

    public String getGMT() {
        return gmt;
    }

    public String getFrench() {
        return french;
    }

    public String getJapanese() {
        return japanese;
    }

    public String getArabic() {
        return arabic;
    }

    public String getSpanish() {
        return spanish;
    }

    public String getPortuguese() {
        return portuguese;
    }

    public String getKorean() {
        return korean;
    }
}
