/*
 * Keeps the app's time zone lists in AppState, filled from two sources. initFromFile reads the
 * bundled timezone.json into AppState.timeZoneItems. initFromCloud asks the cloud for data against
 * the locally stored version and rewrites the greenDAO tables when the version differs. It then
 * rebuilds AppState.timeZones from the stored districts, looking up each zone's value from the
 * stored beans by name. The two Thread subclasses run these off the calling thread, and one shared
 * instance is created lazily.
 */
package com.elrifen.library.timezone;

import android.os.SystemClock;

import com.elrifen.library.business.model.TimeZoneInfoJson;
import com.elrifen.library.business.model.TimeZoneItem;
import com.elrifen.library.business.model.TimeZoneJson;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.context.AppState;
import com.elrifen.library.core.model.TimeZoneBeanDB;
import com.elrifen.library.core.model.TimeZoneBeanDBDao;
import com.elrifen.library.core.model.TimeZoneDistrictDB;
import com.elrifen.library.core.model.TimeZoneInfoDB;
import com.elrifen.library.core.model.TimeZoneInfoDBDao;
import com.elrifen.library.core.net.model.TimeZoneBean;
import com.elrifen.library.core.net.model.TimeZoneDistrict;
import com.elrifen.library.core.net.model.TimeZoneInfo;
import com.elrifen.library.database.DatabaseManager;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.socket.AssetUtils;

import org.greenrobot.greendao.AbstractDao;

import java.util.List;

public class TimeZoneManager extends BaseComponent {

    public class CloudInitThread extends Thread {

        @Override
        public void run() {
            initFromCloud();
        }
    }

    public class FileInitThread extends Thread {

        @Override
        public void run() {
            initFromFile();
        }
    }

    /**
     * volatile so the double-checked locking in getInstance does not hand out a reference before
     * construction is visible.
     */
    public volatile static TimeZoneManager instance;

    public Thread cloudThread;

    public Thread fileThread;

    /**
     * Fetched when the instance is built, so AlfredInitializer must already hold a context by the
     * first getInstance call.
     */
    public TimeZoneInfoDBDao infoDao =
            DatabaseManager.getInstance().getSession(AlfredInitializer.getInstance().getContext())
                    .getTimeZoneInfoDBDao();

    public static TimeZoneManager getInstance() {
        if (instance == null) {
            synchronized (TimeZoneManager.class) {
                if (instance == null) {
                    instance = new TimeZoneManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the contents of the bean, district and info tables with the given data, tagging
     * every row with its version. The info row goes last, so if an earlier insert throws, the old
     * version stays and the next cloud init sees a different version and rewrites again. Errors
     * are only logged, and the elapsed time is logged either way.
     */
    public final void updateLocalDb(TimeZoneInfo tzInfo) {
        long t1 = SystemClock.elapsedRealtime();
        try {
            // update time zone beans
            AbstractDao<TimeZoneBeanDB, ?> timeZoneBeanDB =
                    DatabaseManager.getInstance().getSession(AlfredInitializer.getInstance().context)
                            .getTimeZoneBeanDBDao();
            timeZoneBeanDB.deleteAll();
            for (TimeZoneBean items : tzInfo.getTimeZoneBeans()) {
                TimeZoneBeanDB v = new TimeZoneBeanDB(tzInfo.getVersion(), items.getName(),
                        items.getUTC(), items.getGMT(), items.getValue(), items.getString());
                timeZoneBeanDB.insert(v);
            }

            // update time zone districts
            AbstractDao<TimeZoneDistrictDB, ?> timeZoneDistrictDB =
                    DatabaseManager.getInstance().getSession(AlfredInitializer.getInstance().context)
                            .getTimeZoneDistrictDBDao();
            timeZoneDistrictDB.deleteAll();
            for (TimeZoneDistrict items : tzInfo.getTimeZoneDistricts()) {
                TimeZoneDistrictDB v = new TimeZoneDistrictDB(tzInfo.getVersion(),
                        items.getName(), items.getUTC(),
                        items.getEnglish(), items.getChinese(), items.getJapanese(),
                        items.getDeutsch(), items.getFrench(), items.getItalian(),
                        items.getSpanish(), items.getPortuguese(), items.getKorean());
                timeZoneDistrictDB.insert(v);
            }

            // update info
            infoDao.deleteAll();
            infoDao.insert(new TimeZoneInfoDB(tzInfo.getVersion()));

            trace("Local DB update success");
        } catch (Exception e) {
            error("Local DB update failed!");
        } finally {
            long t2 = SystemClock.elapsedRealtime();
            trace("Local DB update done [Cost %d ms]", t2 - t1);
        }
    }

    /**
     * Returns the first stored info row, or a new unsaved one with an empty version when the table
     * is empty, so callers get an object even with no rows.
     */
    public final TimeZoneInfoDB getLocalInfo() {
        List<TimeZoneInfoDB> list = infoDao.loadAll();
        if (list.size() == 0) {
            return (new TimeZoneInfoDB(""));
        }
        return list.get(0);
    }

    /**
     * Any lookup failure, including a name with no row, yields null; initFromCloud then keeps that
     * zone without a value.
     */
    public final TimeZoneBeanDB findBeanByName(String name) {
        try {
            TimeZoneBeanDB tzBean = DatabaseManager.getInstance()
                    .getSession(AlfredInitializer.getInstance().context)
                    .getTimeZoneBeanDBDao()
                    .queryBuilder()
                    .where(TimeZoneBeanDBDao.Properties.TzName.eq(name))
                    .unique();
            if (tzBean == null) {
                throw new IllegalArgumentException("No such timezone \"" + name + "\"!");
            }
            return tzBean;
        } catch (Exception e) {
            return null;
        }
    }

    public void initFromFile() {
        trace("initTimeZoneFile start ...");
        long t1 = SystemClock.elapsedRealtime();
        try {
            trace("Fetching data from file ...");
            TimeZoneInfoJson tzInfo = (TimeZoneInfoJson) AssetUtils.fromAssetJson(
                    TimeZoneInfoJson.class, "timezone.json");
            // Validation comes before the clear, so an unreadable file or one without a timezones
            // list leaves AppState.timeZoneItems untouched.
            if (tzInfo == null || tzInfo.getTimezones() == null) {
                throw new IllegalArgumentException("Local file is illegal!");
            }
            AppState.timeZoneItems.clear();
            for (TimeZoneJson item : tzInfo.getTimezones()) {
                AppState.timeZoneItems.add(new TimeZoneItem(item));
            }
        } catch (Exception e) {
        } finally {
            long t2 = SystemClock.elapsedRealtime();
            trace("initTimeZoneFile done! [Cost %d ms]", t2 - t1);
        }
    }

    public void initFromCloud() {
        trace("initTimeZone start ...");
        long t1 = SystemClock.elapsedRealtime();
        try {
            TimeZoneInfoDB localInfo = getLocalInfo();
            String oldVersion = localInfo.getVersion();
            trace("Fetching newset info from cloud ...");
            TimeZoneInfo tzInfo = ByteCodec.appStartupApi.fetchTimeZone(oldVersion);
            // A failed fetch is only logged; the cache is still built from what the local DB
            // already holds.
            if (tzInfo == null) {
                error("Fetch from cloud failed!");
            } else {
                // Versions compare ignoring case, so "v2" locally and "V2" from the cloud count as
                // current and nothing is rewritten.
                if (tzInfo.getVersion().equalsIgnoreCase(oldVersion)) {
                    warn("Already the lastest version in local, no need to update!");
                } else {
                    trace("Updating local DB from %s to %s ...",
                            oldVersion, tzInfo.getVersion());
                    updateLocalDb(tzInfo);
                }
            }
            trace("Building cache from local DB ...");
            List<TimeZoneDistrictDB> items = getLocalInfo().getTimeZoneDistricts();
            // An empty district list throws before the clear, leaving AppState.timeZones as it
            // was.
            if (items.size() == 0) {
                throw new IllegalArgumentException("Local DB is empty!");
            }
            AppState.timeZones.clear();
            for (TimeZoneDistrictDB item : items) {
                TimeZoneItem timeZone = new TimeZoneItem(item);
                TimeZoneBeanDB tzBean = findBeanByName(item.getTzName());
                if (tzBean != null) timeZone.setTzValue(tzBean.getTzValue());
                AppState.timeZones.add(timeZone);
            }
        } catch (Exception e) {
        } finally {
            long t2 = SystemClock.elapsedRealtime();
            trace("initTimeZone done! [Cost %d ms]", t2 - t1);
        }
    }
}
