/*
 * Checks DatabaseManager's shared session in two ways. The first test makes a round trip of a time
 * zone info row and one district linked to it through the version string "v7". The second checks
 * that two threads making the first call together get the same session. Both tests reset the
 * static instance, so each starts from a fresh manager.
 */
package com.elrifen.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.elrifen.library.core.model.DaoSession;
import com.elrifen.library.core.model.TimeZoneDistrictDB;
import com.elrifen.library.core.model.TimeZoneDistrictDBDao;
import com.elrifen.library.core.model.TimeZoneInfoDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void sessionStoresTimeZonesAndLoadsThemBackWithTheirRelation() {
        DatabaseManager.instance = null; // a session of an earlier test's application would outlive its database
        DaoSession session = DatabaseManager.getInstance().getSession(RuntimeEnvironment.getApplication());
        session.getTimeZoneInfoDBDao().insert(new TimeZoneInfoDB("v7"));
        // The third value comes back as tzUtc and the last as ko, and the assertions below read
        // both.
        session.getTimeZoneDistrictDBDao().insert(new TimeZoneDistrictDB("v7", "Europe/Paris", "+01:00",
                "Paris", "巴黎", "パリ", "Paris", "Paris", "Parigi", "París", "Paris", "파리"));
        session.clear(); // read from the tables, not the identity scope

        TimeZoneInfoDB info = session.getTimeZoneInfoDBDao().loadAll().get(0);
        // Loads the districts through the relation of the info row, which finds the one inserted
        // with the same "v7".
        List<TimeZoneDistrictDB> districts = info.getTimeZoneDistricts();
        assertEquals(1, districts.size());
        assertEquals("+01:00", districts.get(0).tzUtc);
        TimeZoneDistrictDB byName = session.getTimeZoneDistrictDBDao().queryBuilder()
                .where(TimeZoneDistrictDBDao.Properties.TzName.eq("Europe/Paris")).unique();
        assertEquals("파리", byName.ko);
    }

    @Test
    public void firstCallsFromTwoThreadsAtOnceGetOneSession() throws Exception {
        DatabaseManager.instance = null;
        // Both threads block on the latch so their first calls start as close together as
        // possible.
        CountDownLatch go = new CountDownLatch(1);
        DaoSession[] sessions = new DaoSession[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            threads[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException ignored) {
                }
                sessions[n] = DatabaseManager.getInstance().getSession(RuntimeEnvironment.getApplication());
            });
            threads[i].start();
        }
        go.countDown();
        for (Thread t : threads) t.join();
        // The two results must be the same object, not merely equal ones.
        assertSame(sessions[0], sessions[1]);
    }
}
