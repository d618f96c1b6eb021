package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elrifen.library.bluetooth.BleManager;
import com.elrifen.library.bluetooth.BleStateListener;
import com.elrifen.library.bluetooth.BleScanCallback;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.ble.BleScanner;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.standin.cloud.CloudStandIn;
import com.elrifen.standin.lock.StandInLocks;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** scanForBleDevices and pairBluetoothDevice through AlfredPackage, against the stand-in cloud and locks. */
@RunWith(RobolectricTestRunner.class)
public class LockPairingTest {
    private CloudStandIn cloud;
    /**
     * Cast to AlfredModule so that pairBluetoothDevice can be called directly with a callback.
     */
    private AlfredModule module;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        StandInLocks.install();
        module = (AlfredModule) SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The answer of pairBluetoothDevice: pairing runs its steps 500 ms apart, longer than HostRunner waits. */
    private String pair(String id, String masterCode) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        module.pairBluetoothDevice(id, masterCode, answer::set);
        // Up to 800 rounds, each advancing the main looper 50 ms and sleeping 50 ms, so at most 40
        // s of looper time; if no answer arrives, the result is the JSON text null.
        for (int i = 0; i < 800 && answer.get() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return new Gson().toJson(answer.get());
    }

    @Test
    public void scanThenPairBindsTheLockIntoTheAccount() throws Exception {
        String scan = new Gson().toJson(HostRunner.invoke(module, "scanForBleDevices", "[]"));
        assertTrue(scan.contains("{\"deviceID\":\"ELRL000000004\",\"mac\":\"F0:C7:7F:00:00:04\",\"name\":\"ELRL000000004\",\"status\":\"IDEL\"}"));
        assertTrue(scan.contains("\"name\":\"ELRL000000005\",\"status\":\"BOUND_BY_OTHERS\"}"));
        // Pairing ELRL000000004 with 13572468 succeeds, and the answer starts with the lock's
        // systemID.
        assertTrue(pair("ELRL000000004", "13572468").startsWith("{\"success\":true,\"data\":{\"systemID\":\"3C4A92FFFE000004\""));
        JsonObject lock = cloud.device("ELRL000000004");
        // alice is the user that SignedInModule registers, so the lock is bound to the signed-in
        // account.
        assertEquals("alice", lock.get("owner").getAsString());
        // the cloud keeps the password2 the lock handed out at bind, so the lock can be connected to
        assertEquals(ByteCodec.bytesToHex(StandInLocks.find("ELRL000000004").keys.lockKey),
                lock.getAsJsonObject("lock").getAsJsonObject("extend").get("password2").getAsString());
        // The newly bound lock then shows up in the account's lock list.
        assertTrue(new Gson().toJson(HostRunner.invoke(module, "fetchLocksFromAccount", "[]")).contains("\"deviceID\":\"ELRL000000004\""));
    }

    @Test
    public void bluetoothSwitchedOffIsHeardAndRefusesAScanWithoutBlockingTheNext() throws Exception {
        BleManager.instance = null; // one of an earlier test's application would miss this one's broadcasts
        List<String> heard = new ArrayList<>();
        BleManager.getInstance().listener = new BleStateListener() {
            public void onStateOn() { heard.add("on"); }
            public void onStateTurningOn() { }
            public void onStateOff() { heard.add("off"); }
            public void onStateTurningOff() { }
            public void onDeviceFound(BluetoothDevice device, int rssi) { }
        };
        // The adapter the library holds, so disabling it here is what the scanner sees.
        BluetoothAdapter adapter = AlfredInitializer.getInstance().bluetoothAdapter;
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // else the LE scanner stays on with Bluetooth off
        adapter.disable();
        // The state change is broadcast by hand, and the main looper is then idled so the receiver
        // runs before heard is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        // Only off is heard, since the adapter is not switched back on until later.
        assertEquals("[off]", heard.toString());
        // With Bluetooth off, startScan has to return false.
        assertFalse(BleScanner.getInstance().startScan(new BleScanCallback() {
            public void onStartScan() { }
            public void onStopScan() { }
            public void onScanFailed(int errorCode) { }
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) { }
        }));
        // After switching back on, a full scan through the module still finds the lock, so the
        // refused scan left nothing in the way.
        adapter.enable();
        assertTrue(new Gson().toJson(HostRunner.invoke(module, "scanForBleDevices", "[]")).contains("\"deviceID\":\"ELRL000000004\""));
    }

    @Test
    public void aWrongMasterCodeIsAnInvalidMasterKeyAndBindsNothing() throws Exception {
        HostRunner.invoke(module, "scanForBleDevices", "[]");
        // 00000000 is not the lock's master code, so pairing answers Invalid Master Key.
        assertEquals("{\"success\":false,\"error\":\"Invalid Master Key\"}", pair("ELRL000000004", "00000000"));
        // The owner stays the empty string because no account was bound.
        assertEquals("", cloud.device("ELRL000000004").get("owner").getAsString());
    }
}
