package com.elrifen.library.core.model;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Parent entity holding its timezone and district lists, which are loaded lazily through the
 * DaoSession.
 */
public class TimeZoneInfoDB {

    public Long id;

    public String version;

    public List<TimeZoneBeanDB> timeZoneBeans;

    public List<TimeZoneDistrictDB> timeZoneDistricts;

    /**
     * Used to resolve relations
     */
    public transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    public transient TimeZoneInfoDBDao myDao;

    /**
     * Leaves id null so an insert assigns it.
     */
    public TimeZoneInfoDB(String version) {

        this.version = version;
    }

    public TimeZoneInfoDB(Long id, String version) {
        this.id = id;
        this.version = version;
    }

    public TimeZoneInfoDB() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations
     * are not persisted, make changes to the target entity.
     */
    public List<TimeZoneBeanDB> getTimeZoneBeans() {
        // The query runs outside the lock. If two threads race, both may query, but only the first
        // result is kept, so every caller sees the same list instance.
        if (timeZoneBeans == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Only entities loaded or attached through a DAO have a session; one built with a
                // constructor throws here until it is attached.
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeZoneBeanDBDao targetDao = daoSession.getTimeZoneBeanDBDao();
            // Looked up by version, so the beans list depends on version being set before the
            // first access.
            List<TimeZoneBeanDB> timeZoneBeansNew = targetDao
                    ._queryTimeZoneInfoDB_TimeZoneBeans(version);
            synchronized (this) {
                if (timeZoneBeans == null) {
                    timeZoneBeans = timeZoneBeansNew;
                }
            }
        }
        return timeZoneBeans;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetTimeZoneBeans() {
        // The next getTimeZoneBeans call queries again. Changes to the old list are never saved.
        timeZoneBeans = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset). Changes to to-many relations
     * are not persisted, make changes to the target entity.
     */
    public List<TimeZoneDistrictDB> getTimeZoneDistricts() {
        // Same lazy, first-result-wins loading as getTimeZoneBeans.
        if (timeZoneDistricts == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeZoneDistrictDBDao targetDao = daoSession.getTimeZoneDistrictDBDao();
            List<TimeZoneDistrictDB> timeZoneDistrictsNew = targetDao
                    ._queryTimeZoneInfoDB_TimeZoneDistricts(version);
            synchronized (this) {
                if (timeZoneDistricts == null) {
                    timeZoneDistricts = timeZoneDistrictsNew;
                }
            }
        }
        return timeZoneDistricts;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetTimeZoneDistricts() {
        timeZoneDistricts = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, refresh and update throw until the entity
        // is attached again.
        myDao = daoSession != null ? daoSession.getTimeZoneInfoDBDao() : null;
    }
}
