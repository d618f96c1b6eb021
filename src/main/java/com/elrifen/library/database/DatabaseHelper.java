/*
 * Handles schema upgrades by dropping every table and creating it again, so stored rows are lost
 * whenever the schema version rises. It registers a TableMigrator listener that drops and creates
 * all tables through DaoMaster. If that listener has already been collected, it calls each listed
 * DAO class's static table methods by reflection instead.
 */
package com.elrifen.library.database;

import android.content.Context;

import com.elrifen.library.core.model.DaoMaster;
import com.elrifen.library.core.model.TimeZoneBeanDBDao;
import com.elrifen.library.core.model.TimeZoneDistrictDBDao;
import com.elrifen.library.core.model.TimeZoneInfoDBDao;

import java.lang.ref.WeakReference;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

/**
 * 数据表Helper类
 */
public class DatabaseHelper extends DaoMaster.OpenHelper {

    public DatabaseHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        TableMigrator.migrating = false;
        // The new listener is held only by this WeakReference, so get() below may return null if
        // it has been collected, and the reflective branch then runs.
        TableMigrator.listenerRef = new WeakReference<TableMigrator.TableListener>(new TableMigrator.TableListener() {
            @Override
            public void createTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void dropTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        });

        // The DAO classes DaoMaster registers, for the reflective fallback.
        Class<? extends AbstractDao>[] preDaoClasses = new Class[]{TimeZoneBeanDBDao.class,
                TimeZoneDistrictDBDao.class, TimeZoneInfoDBDao.class};
        // 先删除现有表，再重新建表
        TableMigrator.TableListener listener = TableMigrator.listenerRef.get();
        if (listener != null) {
            // Drop must come first: tables are then created without IF NOT EXISTS, and that would
            // fail on a table still present.
            listener.dropTables(db, true);
            listener.createTables(db, false);
        } else {
            // The names "dropTable" and "createTable" must match static (Database, boolean)
            // methods on each DAO class; otherwise the call quietly does nothing.
            TableMigrator.invokeTableMethod(db, "dropTable", true, preDaoClasses);
            TableMigrator.invokeTableMethod(db, "createTable", false, preDaoClasses);
        }
    }
}
