/*
 * greenDAO data access object that maps TimeZoneBeanDB entities to rows of TIME_ZONE_BEAN_DB.
 * Properties fixes each field's column ordinal, and createTable, the bind methods and the read
 * methods all follow that order. bindValues writes fields to 1-based statement slots, and
 * readEntity reads them back from cursor columns starting at an offset. Inserts get their key back
 * through updateKeyAfterInsert, and rows can be listed by version through a lazily built query.
 */
package com.elrifen.library.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "TIME_ZONE_BEAN_DB".
*/
public class TimeZoneBeanDBDao extends AbstractDao<TimeZoneBeanDB, Long> {

    public static final String TABLENAME = "TIME_ZONE_BEAN_DB";

    /**
     * Properties of entity TimeZoneBeanDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal. bindValues uses slot ordinal + 1 and the readers use
         * column offset + ordinal, so Id is slot 1 and column offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property TzName = new Property(2, String.class, "tzName", false, "TZ_NAME");
        public final static Property TzUTC = new Property(3, String.class, "tzUTC", false, "TZ_UTC");
        public final static Property TzGMT = new Property(4, String.class, "tzGMT", false, "TZ_GMT");
        public final static Property TzValue = new Property(5, int.class, "tzValue", false, "TZ_VALUE");
        public final static Property TzString = new Property(6, String.class, "tzString", false, "TZ_STRING");
    }

    /**
     * Built on first use by _queryTimeZoneInfoDB_TimeZoneBeans and then shared; that method
     * reaches it only through forCurrentThread.
     */
    public Query<TimeZoneBeanDB> timeZoneInfoDB_TimeZoneBeansQuery;

    public TimeZoneBeanDBDao(DaoConfig config) {
        super(config);
    }
    
    public TimeZoneBeanDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, the CREATE does nothing on an existing table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TZ_NAME is UNIQUE, so a second row with the same non-null tzName is refused. TZ_VALUE is
        // NOT NULL to match the primitive int field.
        db.execSQL("CREATE TABLE " + constraint + "\"TIME_ZONE_BEAN_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT," + // 1: version
                "\"TZ_NAME\" TEXT UNIQUE ," + // 2: tzName
                "\"TZ_UTC\" TEXT," + // 3: tzUTC
                "\"TZ_GMT\" TEXT," + // 4: tzGMT
                "\"TZ_VALUE\" INTEGER NOT NULL ," + // 5: tzValue
                "\"TZ_STRING\" TEXT);"); // 6: tzString
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, the statement gives no error when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIME_ZONE_BEAN_DB\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, TimeZoneBeanDB entity) {
        // A null field is simply left unbound, so without clearing, a reused statement would keep
        // the previous entity's value instead of writing SQL NULL.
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
 
        String tzUTC = entity.getTzUTC();
        if (tzUTC != null) {
            stmt.bindString(4, tzUTC);
        }
 
        String tzGMT = entity.getTzGMT();
        if (tzGMT != null) {
            stmt.bindString(5, tzGMT);
        }
        // tzValue is bound unconditionally because a primitive cannot be null.
        stmt.bindLong(6, entity.getTzValue());
 
        String tzString = entity.getTzString();
        if (tzString != null) {
            stmt.bindString(7, tzString);
        }
    }

    /**
     * Same bindings for the platform SQLiteStatement; a change to one overload must be copied to
     * the other, or the two insert paths write different rows.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, TimeZoneBeanDB entity) {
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
 
        String tzUTC = entity.getTzUTC();
        if (tzUTC != null) {
            stmt.bindString(4, tzUTC);
        }
 
        String tzGMT = entity.getTzGMT();
        if (tzGMT != null) {
            stmt.bindString(5, tzGMT);
        }
        stmt.bindLong(6, entity.getTzValue());
 
        String tzString = entity.getTzString();
        if (tzString != null) {
            stmt.bindString(7, tzString);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this entity's columns follow other columns in a joined row; the key is
        // column offset + 0 and may be null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TimeZoneBeanDB readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. NULL becomes null for id and the string
        // columns, while tzValue is read with getInt directly.
        TimeZoneBeanDB entity = new TimeZoneBeanDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // version
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tzName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tzUTC
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // tzGMT
            cursor.getInt(offset + 5), // tzValue
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // tzString
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TimeZoneBeanDB entity, int offset) {
        // Refills an existing instance in place with the same column mapping as the constructing
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTzName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTzUTC(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTzGMT(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTzValue(cursor.getInt(offset + 5));
        entity.setTzString(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    public final Long updateKeyAfterInsert(TimeZoneBeanDB entity, long rowId) {
        // Writes the SQLite row ID back into the entity, so hasKey becomes true and later updates
        // or deletes target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TimeZoneBeanDB entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TimeZoneBeanDB entity) {
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "timeZoneBeans" to-many relationship of TimeZoneInfoDB. */
    public List<TimeZoneBeanDB> _queryTimeZoneInfoDB_TimeZoneBeans(String version) {
        // Only building the shared query is synchronized, so concurrent first callers build it
        // once and the rest reuse it.
        synchronized (this) {
            if (timeZoneInfoDB_TimeZoneBeansQuery == null) {
                QueryBuilder<TimeZoneBeanDB> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder for parameter 0, which setParameter fills with the
                // requested version on each call.
                queryBuilder.where(Properties.Version.eq(null));
                timeZoneInfoDB_TimeZoneBeansQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy for the calling thread, so setting the parameter does not
        // race with other threads.
        Query<TimeZoneBeanDB> query = timeZoneInfoDB_TimeZoneBeansQuery.forCurrentThread();
        query.setParameter(0, version);
        return query.list();
    }

}
