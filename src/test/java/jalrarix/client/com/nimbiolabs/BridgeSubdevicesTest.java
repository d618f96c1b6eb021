package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.standin.cloud.CloudStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** getBridgeSubdevices, pairBridgeSubdevice and unpairBridgeSubdevice through AlfredPackage, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSubdevicesTest {
    private CloudStandIn cloud;
    private NativeModule module;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        module = SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private String call(String method, String args) {
        // Gson turns the module's result into JSON text, so a missing or extra member, or a change
        // in order, fails the comparison.
        return new Gson().toJson(HostRunner.invoke(module, method, args));
    }

    @Test
    public void getBridgeSubdevicesListsTheLocksOfAFetchedBridge() {
        // Without a fetch the bridge is unknown, and the call fails with this error text instead
        // of giving an empty list.
        assertEquals("{\"success\":false,\"error\":\"Alfred Bridge equals null.\"}", call("getBridgeSubdevices", "[\"ELRG000000001\"]"));
        call("fetchBridgesFromAccount", "[]");
        assertEquals("{\"success\":true,\"dataArray\":[\"ELRL000000003\"]}", call("getBridgeSubdevices", "[\"ELRG000000001\"]"));
    }

    @Test
    public void pairBridgeSubdevicePutsTheLockUnderTheBridge() {
        call("fetchBridgesFromAccount", "[]");
        call("getBridgeSubdevices", "[\"ELRG000000001\"]");
        assertEquals("{\"success\":true}", call("pairBridgeSubdevice", "[\"ELRL000000001\", \"ELRG000000001\"]"));
        assertEquals("ELRG000000001", cloud.device("ELRL000000001").get("master").getAsString());
        call("fetchBridgesFromAccount", "[]");
        // After a new fetch, the paired lock follows the existing ELRL000000003 in the list.
        assertEquals("{\"success\":true,\"dataArray\":[\"ELRL000000003\",\"ELRL000000001\"]}", call("getBridgeSubdevices", "[\"ELRG000000001\"]"));
    }

    @Test
    public void pairBridgeSubdeviceUnderABridgeWhoseSlavesCameAsNull() {
        call("fetchBridgesFromAccount", "[]");
        call("getBridgeSubdevices", "[\"ELRG000000001\"]");
        // what a device list with "slaves": null for the bridge gives
        DeviceStoreProxy.getInstance().delegate.getDeviceList().getDeviceGeneral("ELRG000000001").slaves = null;
        assertEquals("{\"success\":true}", call("pairBridgeSubdevice", "[\"ELRL000000001\", \"ELRG000000001\"]"));
        // Pairing under null slaves must start a new list holding only the paired lock.
        assertEquals("[ELRL000000001]", DeviceStoreProxy.getInstance().delegate.getDeviceList().getSlaves("ELRG000000001").toString());
    }

    @Test
    public void unpairBridgeSubdeviceTakesTheLockOff() {
        call("fetchBridgesFromAccount", "[]");
        call("getBridgeSubdevices", "[\"ELRG000000001\"]");
        assertEquals("{\"success\":true}", call("unpairBridgeSubdevice", "[\"ELRL000000003\", \"ELRG000000001\"]"));
        assertEquals("", cloud.device("ELRL000000003").get("master").getAsString());
        // The cloud empties the unpaired lock's master, and afterwards the bridge lists no
        // subdevices.
        assertEquals("{\"success\":true,\"dataArray\":[]}", call("getBridgeSubdevices", "[\"ELRG000000001\"]"));
    }

    @Test
    public void pairAndUnpairGoToTheBridgeTheyAreGiven() {
        call("fetchBridgesFromAccount", "[]");
        assertEquals("{\"success\":true}", call("unpairBridgeSubdevice", "[\"ELRL000000003\", \"ELRG000000001\"]"));
        assertEquals("", cloud.device("ELRL000000003").get("master").getAsString());
        // Asks about another bridge between the two calls; the pairing below must still land on
        // ELRG000000001, the bridge named in its arguments.
        call("getBridgeSubdevices", "[\"ELRG000000003\"]");
        assertEquals("{\"success\":true}", call("pairBridgeSubdevice", "[\"ELRL000000001\", \"ELRG000000001\"]"));
        assertEquals("ELRG000000001", cloud.device("ELRL000000001").get("master").getAsString());
    }

    @Test
    public void pairingTimesOutWhenTheBridgeNeverReportsTheBind() throws Exception {
        call("fetchBridgesFromAccount", "[]");
        call("getBridgeSubdevices", "[\"ELRG000000003\"]");
        AtomicReference<Object> answer = new AtomicReference<>();
        ((AlfredModule) module).pairBridgeSubdevice("ELRL000000001", "ELRG000000003", (Promise) answer::set);
        // the checker polls every 2 s of real time; the 30 s timeout runs on the looper's clock
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals("{\"success\":false,\"error\":\"Error: -1 Msg: REQUEST_TIMEOUT\"}", new Gson().toJson(answer.get()));
        // After the timeout the lock still has no master.
        assertEquals("", cloud.device("ELRL000000001").get("master").getAsString());
    }
}
