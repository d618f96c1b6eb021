/*
 * Builds a selectable time-zone entry on top of TimeZoneDistrict, from either a parsed
 * TimeZoneJson or a TimeZoneDistrictDB row, copying the name, the UTC text and the per-language
 * names. It adds a numeric zone value and a chosen flag that starts false. convert turns the entry
 * into an AlfredTimeZone.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.core.model.TimeZoneDistrictDB;
import com.elrifen.library.core.net.model.TimeZoneDistrict;
import com.elrifen.library.model.AlfredTimeZone;

public class TimeZoneItem extends TimeZoneDistrict {
    public int tzValue;
    public boolean chosen;

    public TimeZoneItem(TimeZoneJson timezone) {
        setName(timezone.getName());
        setUTC(timezone.getGMT());
        setEnglish(timezone.getEnglish());
        setChinese(timezone.getChinese());
        setJapanese(timezone.getJapanese());
        setDeutsch(timezone.getDeutsch());
        setFrench(timezone.getFrench());
        setItalian(timezone.getEnglish());
        setSpanish(timezone.getSpanish());
        setPortuguese(timezone.getPortuguese());
        setKorean(timezone.getKorean());
        tzValue = timezone.getValue();
        chosen = false;
    }

    /**
     * Database rows supply no numeric value here, so tzValue becomes -1, and convert passes that
     * -1 on unchanged.
     */
    public TimeZoneItem(TimeZoneDistrictDB district) {
        setName(district.getTzName());
        setUTC(district.getTzUtc());
        setEnglish(district.getEn());
        setChinese(district.getZh());
        setJapanese(district.getJp());
        setDeutsch(district.getDe());
        setFrench(district.getFr());
        setItalian(district.getIt());
        setSpanish(district.getEs());
        setPortuguese(district.getPt());
        setKorean(district.getKo());
        tzValue = -1;
        chosen = false;
    }

    /**
     * Only the name, the numeric value and the English name are carried over; the other language
     * names and the UTC text are dropped.
     */
    public AlfredTimeZone convert() {
        AlfredTimeZone city = new AlfredTimeZone();
        city.setTzName(getName());
        city.setTzValue(getTzValue());
        city.setTzDistrict(getEnglish());
        return city;
    }

    public int getTzValue() {
        return tzValue;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    public void setTzValue(int tzValue) {
        this.tzValue = tzValue;
    }

    public String showArea() {
        return getUTC();
    }

    public String showName() {
        return getEnglish();
    }
}
