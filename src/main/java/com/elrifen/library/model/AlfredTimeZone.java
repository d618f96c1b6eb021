/*
 * A plain mutable holder for a time zone's name, district and integer value. Its getters and
 * setters store and return each field unchanged, with no validation.
 */
package com.elrifen.library.model;

public class AlfredTimeZone {

    public String tzName;
    public String tzDistrict;
    public int tzValue;

    public String getTzDistrict() {
        return tzDistrict;
    }

    public String getTzName() {
        return tzName;
    }

    public int getTzValue() {
        return tzValue;
    }

    public void setTzDistrict(String tzDistrict) {
        this.tzDistrict = tzDistrict;
    }

    public void setTzName(String tzName) {
        this.tzName = tzName;
    }

    public void setTzValue(int tzValue) {
        this.tzValue = tzValue;
    }
}
