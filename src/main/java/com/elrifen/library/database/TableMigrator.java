/*
 * Holds shared state for table rebuilds, a migrating flag and a weak reference to a listener. It
 * also provides a reflective helper that calls one named static method on each DAO class given.
 */
package com.elrifen.library.database;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

public final class TableMigrator {

    public static boolean migrating;
    public static WeakReference<TableListener> listenerRef;

    /**
     * 建表和删表的监听器
     *
     */
    public interface TableListener {

        void createTables(Database db, boolean ifNotExists);

        void dropTables(Database db, boolean ifExists);
    }

    // 通过反射调用各 DAO 类的静态建表/删表方法
    public static void invokeTableMethod(Database db, String method, boolean ifExists, Class<? extends AbstractDao>... daoClasses) {
        // An empty class list returns at once, with nothing to call.
        if (daoClasses.length < 1) {
            return;
        }

        // The whole loop sits in one try, so the first class that lacks the method or throws stops
        // the remaining ones, and the error is swallowed.
        try {
            for (Class<? extends AbstractDao> cls : daoClasses) {
                Method m = cls.getDeclaredMethod(method, Database.class, boolean.class);
                // The receiver is null because the looked-up method is static.
                m.invoke(null, db, ifExists);
            }
        } catch (NoSuchMethodException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }
}
