/*
 * Sets up greenDAO access for three time-zone tables. The constructor registers the three DAO
 * classes under schema version 1, and newSession hands their configs to a DaoSession.
 * newDevSession chains these steps: it opens a writable database through DevOpenHelper, wraps it
 * in a master and returns a session with session-scoped identity caching. OpenHelper creates all
 * tables on a fresh database, and DevOpenHelper answers any version change by dropping and
 * recreating them, so stored rows do not survive an upgrade.
 */
package com.elrifen.library.core.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster{
    /**
     * Used by both the master and the helpers; raising it triggers DevOpenHelper.onUpgrade on
     * existing databases.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(final Database db, final boolean ifNotExists) {
        TimeZoneBeanDBDao.createTable(db, ifNotExists);
        TimeZoneDistrictDBDao.createTable(db, ifNotExists);
        TimeZoneInfoDBDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(final Database db, final boolean ifExists) {
        TimeZoneBeanDBDao.dropTable(db, ifExists);
        TimeZoneDistrictDBDao.dropTable(db, ifExists);
        TimeZoneInfoDBDao.dropTable(db, ifExists);
    }

    public static DaoSession newDevSession(final Context context, final String name) {
        Database db = (new DevOpenHelper(context, name)).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(final SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Every DAO that DaoSession reads from daoConfigMap must be registered here. Otherwise the
     * lookup returns null and its clone call throws.
     */
    public DaoMaster(final Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TimeZoneBeanDBDao.class);
        registerDaoClass(TimeZoneDistrictDBDao.class);
        registerDaoClass(TimeZoneInfoDBDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(final IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(final Context context, final String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(final Database db) {
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(final Context context, final String name) {
            super(context, name);
        }

        public DevOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(final Database db, final int oldVersion, final int newVersion) {
            // ifExists true tolerates tables that are already gone. All rows are lost before
            // onCreate rebuilds the schema.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
