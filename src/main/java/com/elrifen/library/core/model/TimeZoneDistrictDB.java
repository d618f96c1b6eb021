/*
 * Entity for one time zone's localized names. It holds a nullable Long id, version, tzName and
 * tzUtc strings, and a string per language field. It has the same shape as TimeZoneBeanDB: two
 * full constructors, a no-argument one, and a getter and setter per field.
 */
package com.elrifen.library.core.model;

public class TimeZoneDistrictDB {

    /**
     * Boxed Long, so an entity can exist before any id is assigned.
     */
    public Long id;

    public String version;

    public String tzName;

    public String tzUtc;

    public String en;   // 英文

    public String zh;   // 中文

    public String jp;   // 日文


    public String de;

    public String fr;

    public String it;

    public String es;

    public String pt;

    public String ko;    // 韩文

    /**
     * Omits id and leaves it null. All twelve parameters are Strings in field declaration order,
     * so swapping two still compiles and stores text under the wrong field.
     */
    public TimeZoneDistrictDB(String version, String tzName, String tzUtc, String en, String zh, String jp, String de, String fr, String it, String es, String pt, String ko) {
        this.version = version;
        this.tzName = tzName;
        this.tzUtc = tzUtc;
        this.en = en;
        this.zh = zh;
        this.jp = jp;
        this.de = de;
        this.fr = fr;
        this.it = it;
        this.es = es;
        this.pt = pt;
        this.ko = ko;
    }

    /**
     * Same order with id first; when a language field is added, both constructors must be updated
     * together.
     */
    public TimeZoneDistrictDB(Long id, String version, String tzName, String tzUtc,
            String en, String zh, String jp, String de, String fr, String it,
            String es, String pt, String ko) {
        this.id = id;
        this.version = version;
        this.tzName = tzName;
        this.tzUtc = tzUtc;
        this.en = en;
        this.zh = zh;
        this.jp = jp;
        this.de = de;
        this.fr = fr;
        this.it = it;
        this.es = es;
        this.pt = pt;
        this.ko = ko;
    }

    /**
     * Leaves every field null, for code that fills the entity through setters.
     */
    public TimeZoneDistrictDB() {
    }

    public String getDe() {
        return de;
    }

    public String getEn() {
        return en;
    }

    public String getEs() {
        return es;
    }

    public String getFr() {
        return fr;
    }

    public Long getId() {
        return id;
    }

    public String getIt() {
        return it;
    }

    public String getJp() {
        return jp;
    }

    public String getKo() {
        return ko;
    }

    public String getPt() {
        return pt;
    }

    public String getTzName() {
        return tzName;
    }

    public String getTzUtc() {
        return tzUtc;
    }

    public String getVersion() {
        return version;
    }

    public String getZh() {
        return zh;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public void setJp(String jp) {
        this.jp = jp;
    }

    public void setKo(String ko) {
        this.ko = ko;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setTzName(String tzName) {
        this.tzName = tzName;
    }

    public void setTzUtc(String tzUtc) {
        this.tzUtc = tzUtc;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }
}
