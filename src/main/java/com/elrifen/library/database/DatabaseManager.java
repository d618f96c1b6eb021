package com.elrifen.library.database;

import android.content.Context;

import com.elrifen.library.core.model.DaoMaster;
import com.elrifen.library.core.model.DaoSession;

import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * 数据库管理
 *
 */
public class DatabaseManager {
    public static volatile DatabaseManager instance;

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    public DaoMaster daoMaster;
    public DaoSession daoSession;

    /**
     * The master and session are built once on first call and then reused, so the context and
     * database name only matter on that first call. The lock keeps concurrent first calls to one
     * helper and one session.
     */
    public synchronized DaoSession getSession(Context context) {
        if (daoMaster == null) {
            DatabaseOpenHelper helper = new DatabaseHelper(context, "alfred-db");
            daoMaster = new DaoMaster(helper.getWritableDb());
        }
        if (daoSession == null) {
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

}
