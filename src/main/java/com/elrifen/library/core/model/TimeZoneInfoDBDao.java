/*
 * Maps TimeZoneInfoDB entities to the two-column TIME_ZONE_INFO_DB table for greenDAO, binding id
 * and version on writes and rebuilding entities from cursor columns on reads. Unlike the district
 * DAO, it keeps the session it was built with and hands it to every entity it attaches. That
 * session is what lets an entity's lazy bean and district lists, and its delete, refresh and
 * update calls, reach their DAOs. Each row's version string is unique and is the value those lazy
 * lists match rows against.
 */
package com.elrifen.library.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TIME_ZONE_INFO_DB".
 */
public class TimeZoneInfoDBDao extends AbstractDao<TimeZoneInfoDB, Long> {

    public static final String TABLENAME = "TIME_ZONE_INFO_DB";

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attached entities then throw DaoException from their relation getters and from delete,
     * refresh and update.
     */
    public DaoSession daoSession;


    /**
     * Properties of entity TimeZoneInfoDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
    }

    public TimeZoneInfoDBDao(DaoConfig config) {
        super(config);
    }

    public TimeZoneInfoDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // VERSION is UNIQUE, so at most one info row exists per non-null version, and inserting a
        // duplicate fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"TIME_ZONE_INFO_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT UNIQUE );"); // 1: version
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIME_ZONE_INFO_DB\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, TimeZoneInfoDB entity) {
        // Cleared first because statements are reused. A null id or version leaves its parameter
        // as SQL NULL, and a null id lets SQLite assign the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, TimeZoneInfoDB entity) {
        // Must bind exactly as the SQLiteStatement overload above does, with id at index 1 and
        // version at index 2.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public TimeZoneInfoDB readEntity(Cursor cursor, int offset) {
        // Offset 0 is _id and offset 1 is VERSION, matching the Properties ordinals and the bind
        // indexes minus one.
        TimeZoneInfoDB entity = new TimeZoneInfoDB( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // version
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, TimeZoneInfoDB entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /**
     * @inheritdoc
     */
    @Override
    public final Long updateKeyAfterInsert(TimeZoneInfoDB entity, long rowId) {
        // Copies the new row id into the entity so that its update, delete and refresh calls can
        // find the row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(TimeZoneInfoDB entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(TimeZoneInfoDB entity) {
        // Needs a non-null entity, unlike getKey; it returns false while the id is still null.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public final void attachEntity(TimeZoneInfoDB entity) {
        // The base attach runs first, then the session is injected. Without this step, the
        // entity's getTimeZoneDistricts and getTimeZoneBeans throw because its daoSession is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

}
