package jalrarix.client.com.nimbiolabs;

import static jalrarix.client.com.nimbiolabs.LockAnswers.answer;
import static jalrarix.client.com.nimbiolabs.LockAnswers.await;
import static jalrarix.client.com.nimbiolabs.LockAnswers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrifen.library.AlfredDeviceManager;
import com.elrifen.library.IGuestLockManager;
import com.elrifen.library.ILockConnecter;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLock.CodeType;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.standin.cloud.CloudStandIn;
import com.elrifen.standin.cloud.NtpStandIn;
import com.elrifen.standin.lock.StandInLock;
import com.elrifen.standin.lock.StandInLocks;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/** Guest access to lock ELRL000000001 with codes the stand-in cloud issues, the trusted time from the NTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuestLockTest {
    private static final String LOCK = "ELRL000000001";
    private CloudStandIn cloud;
    private NtpStandIn ntp;
    private NativeModule module;
    private StandInLock device;
    private IGuestLockManager guest;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        ntp = new NtpStandIn(0);
        ByteCodec.ntpHost = "127.0.0.1";
        ByteCodec.ntpPort = ntp.port();
        StandInLocks.install();
        device = StandInLocks.find(LOCK);
        // The module is element 0 of the package's list and is initialised with a key and secret,
        // unlike the signed-in module the other test classes use.
        module = new AlfredPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        HostRunner.invoke(module, "initAlfred", "[\"ally-key-0001\", \"ally-secret-0001\"]");
    }

    @After
    public void tearDown() throws Exception {
        if (guest != null && guest.isConnected()) guest.disconnect();
        for (int i = 0; i < 50 && device.connected; i++) idle(20);
        cloud.stop();
        ntp.stop();
    }

    private String connectGuestLock(long validMillis) throws Exception {
        // The code expires at now plus validMillis, so a negative value, as in
        // expiredCodeIsRefused, yields a code that has already expired.
        String code = cloud.guestCode(LOCK, System.currentTimeMillis() + validMillis);
        // Arguments go as a JSON array of lock ID, model "DB2", zone name and code; the result is
        // compared as Gson text.
        return new Gson().toJson(HostRunner.invoke(module, "connectGuestLock", "[\"" + LOCK + "\", \"DB2\", \"Europe/Berlin\", \"" + code + "\"]"));
    }

    private Object connect(String code) throws Exception {
        AtomicReference<Object> link = new AtomicReference<>();
        // Each callback stores its outcome in link, and await returns the first one set:
        // "connected", "update mode", "disconnected" or the AlfredError of a failure.
        guest = AlfredDeviceManager.buildGuestLock(LOCK, "DB2", TimeZone.getTimeZone("Europe/Berlin"), code, new ILockConnecter.IConnectCallback() {
            public void onConnectFailed(AlfredLock l, AlfredError e) { link.set(e); }
            public void onConnected(AlfredLock l) { link.set("connected"); }
            public void onConnectedUpdateMode(AlfredLock l) { link.set("update mode"); }
            public void onDisconnected(AlfredLock l) { link.set("disconnected"); }
        }, null);
        // access() starts the connection; await then waits up to 1000 passes of 20 ms for a
        // callback.
        guest.access();
        return await(link);
    }

    @Test
    public void connectGuestLockUnlocksTheLock() throws Exception {
        assertTrue(device.locked);
        assertEquals("{\"success\":true}", connectGuestLock(3600_000));
        for (int i = 0; i < 100 && device.locked; i++) idle(20);
        assertFalse(device.locked);
        // the lock's record of it: unlocked (0x04) by the app (0x67)
        assertEquals(0x04, device.records.getFirst().event);
        assertEquals(0x67, device.records.getFirst().type);
    }

    @Test
    public void guestLockManagerRunsEachMethodOnTheLock() throws Exception {
        assertEquals("connected", connect(cloud.guestCode(LOCK, System.currentTimeMillis() + 3600_000)));
        AlfredLockInfo info = (AlfredLockInfo) answer(cb -> guest.getConfig(cb, false));
        assertEquals("DB2", info.modelNumber);
        assertEquals(90, info.batteryPower);
        assertEquals("ok", answer(cb -> guest.setOperation(cb, AlfredLock.Operation.UNLOCK)));
        assertFalse(device.locked);
        assertEquals("ok", answer(cb -> guest.setOperation(cb, AlfredLock.Operation.LOCK)));
        assertTrue(device.locked);
        assertTrue(answer(cb -> guest.addLockCode(cb, CodeType.KEYPAD, 3, "2580")) instanceof AlfredLockCode);
        // The code is stored under the key 1 << 8 | 3, which is 259.
        assertEquals("2580", device.codes.get(1 << 8 | 3).value);
        // The code just added, passed as an operation, unlocks the lock.
        assertEquals("ok", answer(cb -> guest.setOperation(cb, "2580")));
        assertFalse(device.locked);
        // the lock's schedules are not known yet: the codes are inquired first, then the schedule is written
        boolean[] weekdays = {false, true, true, true, true, true, false};
        assertTrue(answer(cb -> guest.setLockCodeSchedule(cb, CodeType.KEYPAD, 3, "08:00", "17:30", weekdays)) instanceof AlfredLockCode);
        // 0x3E is 0b0111110, bits 1 to 5, matching the true entries at indices 1 to 5 of weekdays.
        assertEquals(0x3E, device.schedules[0].mask);
        // While the schedule exists, the code's role is 1; after the schedule is deleted, the role
        // is back to 0.
        assertEquals(1, device.codes.get(1 << 8 | 3).role);
        // removing the schedule keeps the code
        assertEquals("ok", answer(cb -> guest.deleteLockCodeSchedule(cb, CodeType.KEYPAD, 3)));
        assertNull(device.schedules[0]);
        assertEquals(0, device.codes.get(1 << 8 | 3).role);
        long start = 1893456000L;
        assertTrue(answer(cb -> guest.setLockCodeSchedule(cb, CodeType.KEYPAD, 3, start, start + 86400)) instanceof AlfredLockCode);
        // The lock was built with Europe/Berlin, and the stored start is the passed start plus
        // 3600 s, one hour later.
        assertEquals(start + 3600, device.schedules[0].start);
        @SuppressWarnings("unchecked")
        List<AlfredLockCode> codes = (List<AlfredLockCode>) answer(cb -> guest.getLockCodes(cb, CodeType.KEYPAD));
        // After the schedule changes, exactly one keypad code remains, at index 3.
        assertEquals(1, codes.size());
        assertEquals(3, codes.get(0).codeIndex);
        assertEquals("ok", answer(cb -> guest.deleteLockCode(cb, CodeType.KEYPAD, 3)));
        assertTrue(device.codes.isEmpty());
        @SuppressWarnings("unchecked")
        List<AlfredLockRecord> records = (List<AlfredLockRecord>) answer(cb -> guest.syncRecords(cb));
        assertEquals(3, records.get(0).getIndex());
    }

    @Test
    public void expiredCodeIsRefused() throws Exception {
        // A code whose expiry lies 60 s in the past is refused, and the lock never connects.
        assertEquals("{\"success\":false,\"error\":\"ACCESS_DATA_EXPIRED\"}", connectGuestLock(-60_000));
        assertFalse(device.connected);
    }

    @Test
    public void codeSignedWithAnotherKeyIsRefused() throws Exception {
        String code = cloud.guestCode(LOCK, System.currentTimeMillis() + 3600_000);
        // sign is the position right after the first '.'. That one character is swapped between
        // 'A' and 'B', so the forged code differs from the issued one only there, and the lock
        // must refuse it with ACCESS_DATA_MISSING.
        int sign = code.indexOf('.') + 1;
        String forged = code.substring(0, sign) + (code.charAt(sign) == 'A' ? 'B' : 'A') + code.substring(sign + 1);
        assertEquals(AlfredError.ACCESS_DATA_MISSING, connect(forged));
        assertFalse(device.connected);
    }
}
