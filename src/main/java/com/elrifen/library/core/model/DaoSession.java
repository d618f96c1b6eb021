/*
 * Holds one DAO per time-zone entity for a single session. The constructor clones each registered
 * config so the session gets its own identity scope of the requested type, builds the DAOs on
 * those copies, and registers them by entity class so the generic session methods can route an
 * entity to its DAO. clear empties those identity caches.
 */
package com.elrifen.library.core.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession{
    public final DaoConfig timeZoneBeanDBDaoConfig;
    public final DaoConfig timeZoneDistrictDBDaoConfig;
    public final DaoConfig timeZoneInfoDBDaoConfig;
    public final TimeZoneBeanDBDao timeZoneBeanDBDao;
    public final TimeZoneDistrictDBDao timeZoneDistrictDBDao;
    public final TimeZoneInfoDBDao timeZoneInfoDBDao;

    public DaoSession(Database db,
                      IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps this session's cache apart from the master's shared config and from other
        // sessions; a missing registration makes get return null and this line throw.
        timeZoneBeanDBDaoConfig = daoConfigMap.get(TimeZoneBeanDBDao.class).clone();
        timeZoneBeanDBDaoConfig.initIdentityScope(type);
        timeZoneDistrictDBDaoConfig = daoConfigMap.get(TimeZoneDistrictDBDao.class).clone();
        timeZoneDistrictDBDaoConfig.initIdentityScope(type);
        timeZoneInfoDBDaoConfig = daoConfigMap.get(TimeZoneInfoDBDao.class).clone();
        timeZoneInfoDBDaoConfig.initIdentityScope(type);

        timeZoneBeanDBDao = new TimeZoneBeanDBDao(timeZoneBeanDBDaoConfig, this);
        timeZoneDistrictDBDao = new TimeZoneDistrictDBDao(timeZoneDistrictDBDaoConfig, this);
        timeZoneInfoDBDao = new TimeZoneInfoDBDao(timeZoneInfoDBDaoConfig, this);

        registerDao(TimeZoneBeanDB.class, timeZoneBeanDBDao);
        registerDao(TimeZoneDistrictDB.class, timeZoneDistrictDBDao);
        registerDao(TimeZoneInfoDB.class, timeZoneInfoDBDao);
    }
    
    /**
     * After this, loads read fresh objects from the database instead of returning cached
     * instances.
     */
    public void clear() {
        timeZoneBeanDBDaoConfig.clearIdentityScope();
        timeZoneDistrictDBDaoConfig.clearIdentityScope();
        timeZoneInfoDBDaoConfig.clearIdentityScope();
    }

    public TimeZoneBeanDBDao getTimeZoneBeanDBDao() {
        return timeZoneBeanDBDao;
    }

    public TimeZoneDistrictDBDao getTimeZoneDistrictDBDao() {
        return timeZoneDistrictDBDao;
    }

    public TimeZoneInfoDBDao getTimeZoneInfoDBDao() {
        return timeZoneInfoDBDao;
    }

}
