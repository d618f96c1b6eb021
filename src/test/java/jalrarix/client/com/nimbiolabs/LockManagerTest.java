package jalrarix.client.com.nimbiolabs;

import static jalrarix.client.com.nimbiolabs.LockAnswers.answer;
import static jalrarix.client.com.nimbiolabs.LockAnswers.await;
import static jalrarix.client.com.nimbiolabs.LockAnswers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elrifen.library.AlfredDeviceManager;
import com.elrifen.library.ILockConnecter;
import com.elrifen.library.ILockManager;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.device.CloudRecordInquiry;
import com.elrifen.library.lock.BleManager;
import com.elrifen.library.lock.DeviceInfo;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLock.CodeType;
import com.elrifen.library.model.AlfredLock.RequestConfig;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.RecordType;
import com.elrifen.standin.cloud.CloudStandIn;
import com.elrifen.standin.lock.StandInLock;
import com.elrifen.standin.lock.StandInLocks;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** ILockManager of lock ELRL000000001 (the ML2 case: ELRL000000002), built by AlfredDeviceManager.buildLock and connected to the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {
    /**
     * The lock that every test except the ML2 one works on; keys and the log check read this
     * device from the cloud.
     */
    private static final String LOCK = "ELRL000000001";
    private CloudStandIn cloud;
    private StandInLock device;
    private ILockManager lock;
    /**
     * Set by the notify callback that connect passes to buildLock. Because it is a field rather
     * than a local, it still gets records after a reconnect.
     */
    private final AtomicReference<Object> notified = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // A fixed port number; tearDown stops the cloud so the next test can start it on the same
        // number.
        cloud = CloudStandIn.start(18080);
        StandInLocks.install();
        NativeModule module = SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // The account's locks are fetched before connect builds one; the argument list is an empty
        // JSON array.
        HostRunner.invoke(module, "fetchLocksFromAccount", "[]");
        connect(LOCK);
    }

    private void connect(String id) throws Exception {
        // Replaces both device and lock, so after a reconnect the tests and tearDown work on the
        // new lock.
        device = StandInLocks.find(id);
        // Receives whichever connect callback fires: the AlfredError, the lock, or a marker string
        // for update mode or disconnection.
        AtomicReference<Object> link = new AtomicReference<>();
        lock = AlfredDeviceManager.buildLock(id, new ILockConnecter.IConnectCallback() {
            public void onConnectFailed(AlfredLock l, AlfredError e) { link.set(e); }
            public void onConnected(AlfredLock l) { link.set(l); }
            public void onConnectedUpdateMode(AlfredLock l) { link.set("update mode"); }
            public void onDisconnected(AlfredLock l) { link.set("disconnected"); }
        }, (l, record) -> notified.set(record));
        // access only starts the connection and the callbacks come later, so await(link) must run
        // before isConnected is checked.
        lock.access();
        await(link);
        assertTrue(lock.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        // Guarded because a test may already have dropped the link; idle(200) gives the disconnect
        // time to go through before the cloud stops.
        if (lock.isConnected()) {
            lock.disconnect();
            idle(200);
        }
        cloud.stop();
    }

    @Test
    public void setConfigChangesEachSettingOfTheLock() throws Exception {
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.INSIDE_DEAD_LOCK, true)));
        // AUTO_LOCK's value is the manual-lock switch (BaseLockSession.setManualLockTask)
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.AUTO_LOCK, false)));
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.AWAY_MODE, true)));
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.POWER_SAVE, true)));
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.VOICE, AlfredLockInfo.Voice.MUTE)));
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.LANGUAGE, AlfredLockInfo.Language.fr)));
        device.clockOffset = 3600;
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.LOCK_TIME, 0)));
        // Old code, then new code; afterwards the lock holds 20481357, which makes 13572468 the
        // wrong old code in the next call.
        assertEquals("ok", answer(cb -> lock.setConfig(cb, RequestConfig.MASTER_PIN_CODE, "12345678", "20481357")));
        // a wrong old master code: the lock answers 0x85 and nothing changes
        assertEquals(AlfredError.BLE_REQUEST_INVALID_FIELD, answer(cb -> lock.setConfig(cb, RequestConfig.MASTER_PIN_CODE, "13572468", "97531864")));
        assertTrue(device.insideLock);
        assertTrue(device.autoLock);
        assertTrue(device.awayMode);
        assertTrue(device.powerSave);
        assertEquals(0, device.voice);
        assertEquals("fr", device.language);
        assertTrue(Math.abs(device.clockOffset) <= 2);
        assertEquals("20481357", device.masterCode);
        AlfredLockInfo info = (AlfredLockInfo) answer(cb -> lock.getConfig(cb, false));
        assertTrue(info.insideDeadLock);
        assertEquals(AlfredLockInfo.Voice.MUTE, info.voice);
    }

    @Test
    public void codesAreAddedListedAndDeletedOnTheLockAndInTheCloud() throws Exception {
        assertTrue(answer(cb -> lock.addLockCode(cb, CodeType.KEYPAD, 3, "2580")) instanceof AlfredLock);
        assertEquals("2580", device.codes.get(1 << 8 | 3).value);
        // the lock is the truth: the cloud's PIN 0, which the lock does not hold, goes
        AlfredLock listed = (AlfredLock) answer(cb -> lock.getLockCodes(cb, CodeType.KEYPAD));
        assertEquals(1, listed.keys.size());
        assertEquals(3, listed.keys.get(0).codeIndex);
        // keys projects each cloud key onto the named fields in the given order, so this exact
        // string means one key, with index 3 and type 0.
        assertEquals("[{\"index\":3,\"type\":0}]", keys("index", "type"));
        assertEquals("ok", answer(cb -> lock.deleteLockCode(cb, CodeType.KEYPAD, 3)));
        // Deleting removes the code from the lock and from the cloud's keys.
        assertTrue(device.codes.isEmpty());
        assertEquals("[]", keys("index"));
    }

    @Test
    public void schedulesAreSetAndDeletedOnTheLockAndInTheCloud() throws Exception {
        assertTrue(answer(cb -> lock.addLockCode(cb, CodeType.KEYPAD, 4, "2580")) instanceof AlfredLock);
        boolean[] weekdays = {false, true, true, true, true, true, false};
        assertTrue(answer(cb -> lock.setLockCodeSchedule(cb, CodeType.KEYPAD, 4, "08:00", "17:30", weekdays)) instanceof AlfredLock);
        // The weekdays array sets bits 1 to 5: 2 + 4 + 8 + 16 + 32 = 62 = 0x3E.
        assertEquals(0x3E, device.schedules[0].mask);
        assertEquals(17, device.schedules[0].endHour);
        // A schedule moves the code's role from 0 to 1; deleting it puts the role back to 0 and
        // sets the cloud key to scheduleid -1, scheduletype 1.
        assertEquals(1, device.codes.get(1 << 8 | 4).role);
        assertEquals("[{\"scheduleid\":0,\"scheduletype\":2,\"start\":\"08:00\",\"end\":\"17:30\"}]", keys("scheduleid", "scheduletype", "start", "end"));
        assertEquals("ok", answer(cb -> lock.deleteLockCodeSchedule(cb, CodeType.KEYPAD, 4)));
        assertNull(device.schedules[0]);
        assertEquals(0, device.codes.get(1 << 8 | 4).role);
        assertEquals("[{\"scheduleid\":-1,\"scheduletype\":1}]", keys("scheduleid", "scheduletype"));
        // the period form: epoch seconds, kept by the lock in its local time (Europe/Berlin, raw offset 1 h)
        long start = 1893456000L;
        assertTrue(answer(cb -> lock.setLockCodeSchedule(cb, CodeType.KEYPAD, 4, start, start + 86400)) instanceof AlfredLock);
        assertFalse(device.schedules[0].weekly);
        // The lock keeps 1893456000 + 3600 = 1893459600, and the cloud key gets scheduletype 3 in
        // slot 0.
        assertEquals(start + 3600, device.schedules[0].start);
        assertEquals("[{\"scheduleid\":0,\"scheduletype\":3}]", keys("scheduleid", "scheduletype"));
    }

    @Test
    public void ml2LockKeepsTheScheduleInTheSlotOfTheCodesIndex() throws Exception {
        // The first lock is disconnected before connect swaps device and lock for the second one,
        // which tearDown then closes.
        lock.disconnect();
        connect("ELRL000000002");
        assertTrue(answer(cb -> lock.addLockCode(cb, CodeType.KEYPAD, 7, "918273")) instanceof AlfredLock);
        boolean[] weekend = {true, false, false, false, false, false, true};
        assertTrue(answer(cb -> lock.setLockCodeSchedule(cb, CodeType.KEYPAD, 7, "06:30", "22:15", weekend)) instanceof AlfredLock);
        // On this lock the schedule sits in slot 7, the code's index, rather than slot 0; the
        // weekend array sets bits 0 and 6: 1 + 64 = 0x41.
        assertEquals(0x41, device.schedules[7].mask);
        // The period form replaces the weekly schedule in the same slot.
        assertTrue(answer(cb -> lock.setLockCodeSchedule(cb, CodeType.KEYPAD, 7, 1830000000L, 1830604800L)) instanceof AlfredLock);
        assertFalse(device.schedules[7].weekly);
        assertEquals("ok", answer(cb -> lock.deleteLockCodeSchedule(cb, CodeType.KEYPAD, 7)));
        assertNull(device.schedules[7]);
    }

    @Test
    public void pinOpensTheLockAndSyncRecordsUploadsTheRecord() throws Exception {
        assertTrue(answer(cb -> lock.addLockCode(cb, CodeType.KEYPAD, 5, "2580")) instanceof AlfredLock);
        assertEquals("ok", answer(cb -> lock.setOperation(cb, "2580")));
        assertFalse(device.locked);
        assertEquals(AlfredError.BLE_REQUEST_INVALID_FIELD, answer(cb -> lock.setOperation(cb, "9630")));
        @SuppressWarnings("unchecked")
        List<AlfredLockRecord> records = (List<AlfredLockRecord>) answer(cb -> lock.syncRecords(cb));
        // the cloud had records up to 1700000200: the PIN opening is new, so it comes back and goes up
        assertEquals(1, records.size());
        assertEquals(5, records.get(0).getIndex());
        JsonArray logs = cloud.device(LOCK).getAsJsonObject("lock").getAsJsonArray("logs");
        // Three logs means the cloud held two before this, and the new record with index 5 was
        // appended last.
        assertEquals(3, logs.size());
        assertEquals(5, logs.get(2).getAsJsonObject().get("index").getAsInt());
        // a list an inquiry delivered stays the caller's when the next inquiry starts
        CloudRecordInquiry inquiry = CloudRecordInquiry.forLock("5f0000000000000000000001");
        List<?> delivered = (List<?>) answer(inquiry::fetchRecords);
        // size is taken before the second fetch starts. kept holds the size just after
        // fetchRecords is called again inside the same lambda, and size > 0 stops two empty lists
        // from passing trivially.
        int size = delivered.size();
        int[] kept = {-1};
        answer(cb -> { inquiry.fetchRecords(cb); kept[0] = delivered.size(); });
        assertTrue(size > 0);
        assertEquals(size, kept[0]);
    }

    @Test
    public void alarmReportsReachTheNotifyCallbackWithTheirEvent() throws Exception {
        assertEquals(RecordType.ALARM_VIOLENT, alarm(0x83, 0).getRecordType());
        // an alarm ID without the alarm bit leaves the event to the alarm code's bits (bit 0: low power)
        assertEquals(RecordType.ALARM_LOW_POWER, alarm(0, 0x01).getRecordType());
    }

    /** What the notify callback gets for a plain alarm report (command 7) with this alarm ID and code. */
    private AlfredLockRecord alarm(int id, int code) throws Exception {
        // Cleared so that the value read after the dispatch comes from this report.
        notified.set(null);
        // A 20-byte frame carrying the command at byte 3, the alarm code at byte 8 and the alarm
        // ID at byte 12, with every other byte left 0.
        byte[] frame = new byte[20];
        frame[3] = 7;
        frame[8] = (byte) code;
        frame[12] = (byte) id;
        // The frame goes straight into the frame handler without the radio, and the assertion
        // requires dispatchFrame to return true.
        assertTrue(BleManager.getInstance().transceiver.frameHandler.dispatchFrame(frame));
        return (AlfredLockRecord) await(notified);
    }

    @Test
    public void deviceInfoOfALockWithoutDetailsGoesThroughAParcel() {
        KdsLock bare = new KdsLock();
        // ext is nulled so the lock has no details to hand to DeviceInfo.
        bare.ext = null;
        Parcel parcel = Parcel.obtain();
        bare.getBleLock().writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        assertNull(DeviceInfo.CREATOR.createFromParcel(parcel).timeZone);
    }

    /** The cloud's keys of the lock, each with the named fields only. */
    private String keys(String... fields) {
        // JsonObject keeps insertion order, so each projected key lists its fields in the order
        // they were passed, and the exact string comparisons depend on that order.
        JsonArray keys = new JsonArray();
        for (JsonElement k : cloud.device(LOCK).getAsJsonObject("lock").getAsJsonObject("extend").getAsJsonArray("keys")) {
            JsonObject key = new JsonObject();
            for (String f : fields) key.add(f, k.getAsJsonObject().get(f));
            keys.add(key);
        }
        return keys.toString();
    }
}
