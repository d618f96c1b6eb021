package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elrifen.standin.cloud.CloudStandIn;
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

import java.time.Duration;

/** An owned lock over Bluetooth LE through AlfredPackage: buildLock, unlock/lock, getLockInfo, disconnect, against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class OwnedLockTest {
    /**
     * The arguments of each lock call: a JSON array holding the lock's ID.
     */
    private static final String LOCK = "[\"ELRL000000001\"]";
    private CloudStandIn cloud;
    private NativeModule module;
    private StandInLock device;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        StandInLocks.install();
        device = StandInLocks.find("ELRL000000001");
        module = SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        HostRunner.invoke(module, "fetchLocksFromAccount", "[]");
    }

    @After
    public void tearDown() throws Exception {
        if (device.connected) {
            HostRunner.invoke(module, "disconnectManagedBleDevice", "[]");
            idle();
        }
        cloud.stop();
    }

    private String call(String method, String args) {
        return new Gson().toJson(HostRunner.invoke(module, method, args));
    }

    /**
     * Ten rounds of 50 ms looper time and a 20 ms sleep: 500 ms of looper time and about 200 ms of
     * real time.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void buildLockConnectsAndResolvesTheLock() {
        // The pattern fixes the did, the ID, the MAC and a battery of 90, and lets the other
        // fields vary.
        assertTrue(call("buildLock", LOCK).matches("\\{\"success\":true,\"data\":\\{\"did\":\"5f0000000000000000000001\",\"deviceID\":\"ELRL000000001\".*\"mac\":\"F0:C7:7F:00:00:01\".*\"batteryPower\":90}}"));
        assertTrue(device.connected && device.authorised);
    }

    @Test
    public void buildLockOfALockOutsideTheAccountFails() {
        // ELRL000000005 is not in alice's account, so buildLock fails and lock ELRL000000001 is
        // never connected.
        assertEquals("{\"success\":false,\"error\":\"java.lang.Exception: ILLEGAL_DEVICE\"}", call("buildLock", "[\"ELRL000000005\"]"));
        assertFalse(device.connected);
    }

    @Test
    public void unlockAndLockMoveTheBolt() {
        call("buildLock", LOCK);
        assertEquals("{\"success\":true,\"status\":\"UNLOCKED\"}", call("operateLockBluetoothUnlock", LOCK));
        assertFalse(device.locked);
        assertEquals("{\"success\":true,\"status\":\"LOCKED\"}", call("operateLockBluetoothLock", LOCK));
        assertTrue(device.locked);
    }

    @Test
    public void getLockInfoReadsTheLockAndReportsChangesThenDisconnects() throws Exception {
        call("buildLock", LOCK);
        device.battery = 42;
        device.locked = false;
        assertTrue(call("getLockInfo", LOCK).matches("\\{\"success\":true,\"data\":\\{\"status\":\"UNLOCKED\",\"batteryPower\":42,.*\"serialNumber\":\"ELRL000000001\".*}}"));
        idle();
        // After answering, getLockInfo drops the link and passes the new battery level to the
        // cloud.
        assertFalse(device.connected);
        assertEquals(42, cloud.device("ELRL000000001").getAsJsonObject("lock").getAsJsonObject("extend").get("battery").getAsInt());
    }

    @Test
    public void lockCallsWithoutAConnectedLockAnswerDisconnected() throws Exception {
        String disconnected = "{\"success\":false,\"error\":\"CONNECTION_DISCONNECTED\"}";
        assertEquals(disconnected, call("operateLockBluetoothUnlock", LOCK));
        assertEquals(disconnected, call("getLockInfo", LOCK));
        // Building and then reading info drops the link again, so the calls below find no
        // connected lock and the bolt stays locked.
        call("buildLock", LOCK);
        call("getLockInfo", LOCK);
        idle();
        assertEquals(disconnected, call("operateLockBluetoothUnlock", LOCK));
        assertEquals(disconnected, call("operateLockBluetoothLock", LOCK));
        assertTrue(device.locked);
    }

    @Test
    public void disconnectManagedBleDeviceDropsTheLinkAndBuildLockConnectsAgain() throws Exception {
        call("buildLock", LOCK);
        call("disconnectManagedBleDevice", "[]");
        idle();
        assertFalse(device.connected);
        // A second buildLock after the disconnect connects again.
        assertTrue(call("buildLock", LOCK).startsWith("{\"success\":true"));
        assertTrue(device.connected);
    }
}
