package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elrifen.library.AlfredDeviceManager;
import com.elrifen.library.IBridgeManager;
import com.elrifen.library.ILockRemoteManager;
import com.elrifen.library.INetCallback;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.LockRemoteState;
import com.elrifen.standin.cloud.CloudStandIn;
import com.elrifen.standin.lock.StandInLock;
import com.elrifen.standin.lock.StandInLocks;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** IBridgeManager of bridge ELRG000000001 and the ILockRemoteManager of its lock ELRL000000003, built as the program does. */
@RunWith(RobolectricTestRunner.class)
public class BridgeManagerTest {
    /**
     * Device IDs used as they stand; the tests reach the lock only through the bridge, never on
     * its own.
     */
    private static final String BRIDGE = "ELRG000000001", LOCK = "ELRL000000003";
    private CloudStandIn cloud;
    private IBridgeManager bridge;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        StandInLocks.install();
        NativeModule module = SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        HostRunner.invoke(module, "fetchBridgesFromAccount", "[]");
        bridge = AlfredDeviceManager.buildBridge(BRIDGE);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** What one call answered: its value ("ok" for null) or "error code message"; looper and real time pass meanwhile. */
    @SuppressWarnings("rawtypes")
    private interface Call {
        /**
         * A raw INetCallback lets one lambda type cover calls whose callbacks carry different
         * value types; the rawtypes warning is suppressed on the interface for that reason.
         */
        void on(INetCallback callback);
    }

    /**
     * Returns the first answer, or null if none came within 300 passes. Each pass idles the looper
     * 50 ms and sleeps 50 ms, so the wait is at most 15 s on both clocks.
     */
    private static Object answer(Call call) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.on(new INetCallback<Object>() {
            @Override
            public void onSuccess(Object body) {
                // A null body becomes "ok" because a null reference is what the loop reads as
                // "still waiting"; without this, a successful void call would look like a timeout.
                answer.set(body == null ? "ok" : body);
            }

            @Override
            public void onError(int code, String desc) {
                // Errors become one string, so code -1 with REQUEST_FAILED gives "error -1
                // REQUEST_FAILED" and tests can compare it with assertEquals.
                answer.set("error " + code + " " + desc);
            }
        });
        for (int i = 0; i < 300 && answer.get() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return answer.get();
    }

    /**
     * Follows the bridge's stored record from the device to its "gateway" object and then to the
     * named member.
     */
    private JsonObject stored(String key) {
        return cloud.device(BRIDGE).getAsJsonObject("gateway").getAsJsonObject(key);
    }

    @Test
    public void restartReachesTheBridge() throws Exception {
        assertEquals("ok", answer(bridge::restart));
        assertTrue(cloud.device(BRIDGE).has("lastRestart"));
    }

    @Test
    public void restoreResetsTheBridge() throws Exception {
        assertEquals("ok", answer(bridge::restore));
        // restore must leave the slaves array empty and put timeConfig back to tzName "UTC".
        assertEquals(0, cloud.device(BRIDGE).getAsJsonArray("slaves").size());
        assertEquals("UTC", stored("timeConfig").get("tzName").getAsString());
    }

    @Test
    public void setTimezoneStoresTheZoneWithItsDistrict() throws Exception {
        AlfredTimeZone zone = new AlfredTimeZone();
        zone.setTzName("Asia/Shanghai");
        zone.setTzValue(480);
        zone.setTzDistrict("Beijing");
        assertEquals("ok", answer(cb -> bridge.setTimezone(cb, zone)));
        // The check compares text, so it also pins the member order tzValue, tzName, tzDistrict
        // and requires 480 to be stored as a number.
        assertEquals("{\"tzValue\":480,\"tzName\":\"Asia/Shanghai\",\"tzDistrict\":\"Beijing\"}", stored("timeConfig").toString());
    }

    @Test
    public void getTimeZoneSupportsListsTheCloudZones() throws Exception {
        List<?> zones = (List<?>) answer(bridge::getTimeZoneSupports);
        assertEquals(4, zones.size());
        assertEquals("Asia/Shanghai", ((AlfredTimeZone) zones.get(2)).getTzName());
    }

    @Test
    public void remoteLockReportsStateOperatesAndTakesSettings() throws Exception {
        ILockRemoteManager remote = bridge.getSubdeviceLock(LOCK, DeviceType.DOOR_LOCK);
        StandInLock lock = StandInLocks.find(LOCK);
        LockRemoteState state = (LockRemoteState) answer(remote::getRemoteState);
        assertEquals(LOCK, state.getDeviceID());
        assertTrue(state.isOnline());
        assertEquals(AlfredLockInfo.Status.LOCKED, state.getStatus());

        assertTrue(answer(cb -> remote.setOperation(cb, AlfredLock.Operation.UNLOCK)) instanceof AlfredLock);
        assertFalse(lock.locked);
        assertEquals(AlfredLockInfo.Status.UNLOCKED, ((LockRemoteState) answer(remote::getRemoteState)).getStatus());
        assertTrue(answer(cb -> remote.setOperation(cb, AlfredLock.Operation.LOCK)) instanceof AlfredLock);
        // The operation here is a code string, not an Operation. After the LOCK above, this code
        // leaves the lock unlocked. The next code, 24682468, is refused and comes back through
        // onError as "error -1 REQUEST_FAILED".
        assertTrue(answer(cb -> remote.setOperation(cb, "11223344")) instanceof AlfredLock);
        assertFalse(lock.locked);
        assertEquals("error -1 REQUEST_FAILED", answer(cb -> remote.setOperation(cb, "24682468")));

        assertTrue(answer(cb -> remote.setConfig(cb, AlfredLock.RequestConfig.INSIDE_DEAD_LOCK, true)) instanceof AlfredLock);
        assertTrue(lock.insideLock);
    }

    @Test
    public void remoteLockManagesCodesSchedulesAndRecords() throws Exception {
        ILockRemoteManager remote = bridge.getSubdeviceLock(LOCK, DeviceType.DOOR_LOCK);
        StandInLock lock = StandInLocks.find(LOCK);
        assertTrue(answer(cb -> remote.addLockCode(cb, AlfredLock.CodeType.KEYPAD, 1, "246813")) instanceof AlfredLock);
        assertEquals("246813", lock.codes.get(1 << 8 | 1).value);
        assertTrue(answer(cb -> remote.getLockCodes(cb, AlfredLock.CodeType.KEYPAD)) instanceof AlfredLock);

        boolean[] weekdays = {false, true, true, true, true, true, false};
        assertTrue(answer(cb -> remote.setLockCodeSchedule(cb, AlfredLock.CodeType.KEYPAD, 1, "08:00", "18:00", weekdays)) instanceof AlfredLock);
        assertTrue(lock.schedules[0].weekly);
        // the cloud knows the schedule from the bridge's report, so it can be named by the code alone
        assertTrue(answer(cb -> remote.deleteLockCodeSchedule(cb, AlfredLock.CodeType.KEYPAD, 1)) instanceof AlfredLock);
        assertNull(lock.schedules[0]);
        // The epoch-seconds overload, with start and end 86400 s (one day) apart, writes slot 0 as
        // a schedule that is not weekly.
        assertTrue(answer(cb -> remote.setLockCodeSchedule(cb, AlfredLock.CodeType.KEYPAD, 1, 1900000000L, 1900086400L)) instanceof AlfredLock);
        assertFalse(lock.schedules[0].weekly);

        assertTrue(answer(cb -> remote.deleteLockCode(cb, AlfredLock.CodeType.KEYPAD, 1)) instanceof AlfredLock);
        assertTrue(lock.codes.isEmpty());
        // syncRecords is checked only for answering with an AlfredLock.
        assertTrue(answer(remote::syncRecords) instanceof AlfredLock);
    }
}
