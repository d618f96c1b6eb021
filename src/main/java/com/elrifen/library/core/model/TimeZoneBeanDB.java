/*
 * Row entity for the TIME_ZONE_BEAN_DB table. TimeZoneBeanDBDao reads and writes it, mapping id
 * and then the remaining fields to columns in declaration order. A null id marks an entity not yet
 * inserted; after insert the DAO stores the generated row ID in it.
 */
package com.elrifen.library.core.model;

public class TimeZoneBeanDB {

    //版本
    public String version;

    /**
     * Boxed so it can be null: hasKey treats null as unsaved, and insert then lets the
     * autoincrement column choose the key.
     */
    public Long id;  //主键

    public String tzName;

    public String tzUTC;

    public String tzGMT;

    /**
     * Primitive, so its column is NOT NULL and is always bound; it is 0 when never set.
     */
    public int tzValue;

    public String tzString;

    /**
     * Leaves id null so that an insert assigns a fresh key.
     */
    public TimeZoneBeanDB(String version, String tzName, String tzUTC, String tzGMT, int tzValue, String tzString) {
        this.version = version;
        this.tzName = tzName;
        this.tzUTC = tzUTC;
        this.tzGMT = tzGMT;
        this.tzValue = tzValue;
        this.tzString = tzString;
    }

    /**
     * The argument order matches the column order that readEntity reads, id first.
     */
    public TimeZoneBeanDB(Long id, String version, String tzName, String tzUTC,
            String tzGMT, int tzValue, String tzString) {
        this.id = id;
        this.version = version;
        this.tzName = tzName;
        this.tzUTC = tzUTC;
        this.tzGMT = tzGMT;
        this.tzValue = tzValue;
        this.tzString = tzString;
    }

    public TimeZoneBeanDB() {
    }

    public Long getId() {
        return id;
    }

    public String getTzGMT() {
        return tzGMT;
    }

    public String getTzName() {
        return tzName;
    }

    public String getTzString() {
        return tzString;
    }

    public String getTzUTC() {
        return tzUTC;
    }

    public int getTzValue() {
        return tzValue;
    }

    public String getVersion() {
        return version;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTzGMT(String tzGMT) {
        this.tzGMT = tzGMT;
    }

    public void setTzName(String tzName) {
        this.tzName = tzName;
    }

    public void setTzString(String tzString) {
        this.tzString = tzString;
    }

    public void setTzUTC(String tzUTC) {
        this.tzUTC = tzUTC;
    }

    public void setTzValue(int tzValue) {
        this.tzValue = tzValue;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
