/*
 * Maps TimeZoneDistrictDB entities to rows of the TIME_ZONE_DISTRICT_DB SQLite table for greenDAO.
 * Each row holds a numeric key, a version, a time zone name and UTC text, and nine per-language
 * text columns. Writes go through bindValues, which fills statement parameters in column order;
 * reads go through readEntity, which pulls the same columns from a cursor at a given offset.
 * Properties, the CREATE TABLE text, the bind indexes and the cursor offsets all follow one column
 * order, so a column change must be made in all four. The one custom query returns every district
 * sharing a version string and backs the lazy district list of TimeZoneInfoDB.
 */
package com.elrifen.library.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "TIME_ZONE_DISTRICT_DB".
 */
public class TimeZoneDistrictDBDao extends AbstractDao<TimeZoneDistrictDB, Long> {

    /**
     * The same table name is also written literally inside the CREATE and DROP statements below,
     * so renaming the table means changing those strings too.
     */
    public static final String TABLENAME = "TIME_ZONE_DISTRICT_DB";
    /**
     * Stays null until _queryTimeZoneInfoDB_TimeZoneDistricts first runs, which builds it under
     * the DAO's lock and then reuses it on every later call.
     */
    public Query timeZoneInfoDB_TimeZoneDistrictsQuery;

    /**
     * Properties of entity TimeZoneDistrictDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal. It equals the cursor offset used
         * in readEntity and is one less than the bind index in bindValues: Ko is 12, is read at
         * offset + 12 and is bound at index 13. Only Id is marked as the primary key, on column
         * _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property TzName = new Property(2, String.class, "tzName", false, "TZ_NAME");
        public final static Property TzUtc = new Property(3, String.class, "tzUtc", false, "TZ_UTC");
        public final static Property En = new Property(4, String.class, "en", false, "EN");
        public final static Property Zh = new Property(5, String.class, "zh", false, "ZH");
        public final static Property Jp = new Property(6, String.class, "jp", false, "JP");
        public final static Property De = new Property(7, String.class, "de", false, "DE");
        public final static Property Fr = new Property(8, String.class, "fr", false, "FR");
        public final static Property It = new Property(9, String.class, "it", false, "IT");
        public final static Property Es = new Property(10, String.class, "es", false, "ES");
        public final static Property Pt = new Property(11, String.class, "pt", false, "PT");
        public final static Property Ko = new Property(12, String.class, "ko", false, "KO");
    }


    public TimeZoneDistrictDBDao(DaoConfig config) {
        super(config);
    }

    /**
     * This DAO keeps no session reference of its own and overrides no attach step, so the session
     * only reaches the base class and district entities get no session link from it.
     */
    public TimeZoneDistrictDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false it fails in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id uses AUTOINCREMENT, so an insert with a null id lets SQLite assign a fresh key. EN
        // is UNIQUE: a second row with the same non-null EN text fails with a constraint error,
        // while several rows with NULL EN are allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"TIME_ZONE_DISTRICT_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT," + // 1: version
                "\"TZ_NAME\" TEXT," + // 2: tzName
                "\"TZ_UTC\" TEXT," + // 3: tzUtc
                "\"EN\" TEXT UNIQUE ," + // 4: en
                "\"ZH\" TEXT," + // 5: zh
                "\"JP\" TEXT," + // 6: jp
                "\"DE\" TEXT," + // 7: de
                "\"FR\" TEXT," + // 8: fr
                "\"IT\" TEXT," + // 9: it
                "\"ES\" TEXT," + // 10: es
                "\"PT\" TEXT," + // 11: pt
                "\"KO\" TEXT);"); // 12: ko
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping removes every district row; with ifExists false the statement fails when the
        // table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIME_ZONE_DISTRICT_DB\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, TimeZoneDistrictDB entity) {
        // Statements are reused across entities, so old bindings are cleared first. Any field left
        // null below then stays unbound and is written as SQL NULL rather than as the previous
        // entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so the insert gets NULL for _id and SQLite
        // generates the key, which updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }

        String tzName = entity.getTzName();
        if (tzName != null) {
            stmt.bindString(3, tzName);
        }

        String tzUtc = entity.getTzUtc();
        if (tzUtc != null) {
            stmt.bindString(4, tzUtc);
        }

        String en = entity.getEn();
        if (en != null) {
            stmt.bindString(5, en);
        }

        String zh = entity.getZh();
        if (zh != null) {
            stmt.bindString(6, zh);
        }

        String jp = entity.getJp();
        if (jp != null) {
            stmt.bindString(7, jp);
        }

        String de = entity.getDe();
        if (de != null) {
            stmt.bindString(8, de);
        }

        String fr = entity.getFr();
        if (fr != null) {
            stmt.bindString(9, fr);
        }

        String it = entity.getIt();
        if (it != null) {
            stmt.bindString(10, it);
        }

        String es = entity.getEs();
        if (es != null) {
            stmt.bindString(11, es);
        }

        String pt = entity.getPt();
        if (pt != null) {
            stmt.bindString(12, pt);
        }

        String ko = entity.getKo();
        if (ko != null) {
            stmt.bindString(13, ko);
        }
    }

    /**
     * Same mapping as the SQLiteStatement overload, but for greenDAO's Database abstraction. The
     * two must stay identical, since which one runs depends on the statement type in use.
     */
    @Override
    public final void bindValues(DatabaseStatement stmt, TimeZoneDistrictDB entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }

        String tzName = entity.getTzName();
        if (tzName != null) {
            stmt.bindString(3, tzName);
        }

        String tzUtc = entity.getTzUtc();
        if (tzUtc != null) {
            stmt.bindString(4, tzUtc);
        }

        String en = entity.getEn();
        if (en != null) {
            stmt.bindString(5, en);
        }

        String zh = entity.getZh();
        if (zh != null) {
            stmt.bindString(6, zh);
        }

        String jp = entity.getJp();
        if (jp != null) {
            stmt.bindString(7, jp);
        }

        String de = entity.getDe();
        if (de != null) {
            stmt.bindString(8, de);
        }

        String fr = entity.getFr();
        if (fr != null) {
            stmt.bindString(9, fr);
        }

        String it = entity.getIt();
        if (it != null) {
            stmt.bindString(10, it);
        }

        String es = entity.getEs();
        if (es != null) {
            stmt.bindString(11, es);
        }

        String pt = entity.getPt();
        if (pt != null) {
            stmt.bindString(12, pt);
        }

        String ko = entity.getKo();
        if (ko != null) {
            stmt.bindString(13, ko);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id. A NULL there yields null rather than the 0 that getLong alone
        // would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public TimeZoneDistrictDB readEntity(Cursor cursor, int offset) {
        // Argument order must match both the entity constructor and the column order. The offset
        // shifts every index so the entity can be read from columns that do not start at 0: with
        // offset 3, version comes from column 4 and ko from column 15. Each column is checked for
        // NULL first, so a NULL column maps to null.
        TimeZoneDistrictDB entity = new TimeZoneDistrictDB( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // version
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tzName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tzUtc
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // en
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // zh
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // jp
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // de
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fr
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // it
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // es
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // pt
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // ko
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, TimeZoneDistrictDB entity, int offset) {
        // Overwrites every field of an existing instance in place, id included, using the same
        // offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTzName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTzUtc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEn(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setZh(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJp(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDe(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFr(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIt(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEs(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setKo(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * @inheritdoc
     */
    @Override
    public final Long updateKeyAfterInsert(TimeZoneDistrictDB entity, long rowId) {
        // After an insert, the SQLite row id becomes the entity's id, so later update, delete or
        // refresh calls on this entity can locate its row. The same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(TimeZoneDistrictDB entity) {
        // A null entity gives a null key instead of an exception.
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
    public boolean hasKey(TimeZoneDistrictDB entity) {
        // Unlike getKey, this dereferences the entity, so it needs a non-null argument. It returns
        // false for an entity whose id is still null, such as one never inserted and given no
        // explicit id.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    public final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for this entity type.
        return true;
    }

    /**
     * Internal query to resolve the "timeZoneDistricts" to-many relationship of TimeZoneInfoDB.
     */
    public List<TimeZoneDistrictDB> _queryTimeZoneInfoDB_TimeZoneDistricts(String version) {
        // The shared Query is created once under the DAO's monitor, so concurrent first calls
        // cannot build two.
        synchronized (this) {
            if (timeZoneInfoDB_TimeZoneDistrictsQuery == null) {
                QueryBuilder<TimeZoneDistrictDB> queryBuilder = queryBuilder();
                // Builds the condition VERSION = ? as parameter 0 of the query; its value is
                // supplied on each call below.
                queryBuilder.where(Properties.Version.eq(null));
                timeZoneInfoDB_TimeZoneDistrictsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a Query instance for the calling thread, so setting its
        // parameter cannot disturb a concurrent call on another thread.
        Query<TimeZoneDistrictDB> query = timeZoneInfoDB_TimeZoneDistrictsQuery.forCurrentThread();
        query.setParameter(0, version);
        // Runs the SELECT and loads every matching row at once. The list is empty when no district
        // row carries this version.
        return query.list();
    }

}
