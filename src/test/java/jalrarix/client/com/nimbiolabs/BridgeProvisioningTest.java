package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elrifen.library.pairing.PairingSession;
import com.elrifen.library.socket.UdpSocketBase;
import com.elrifen.standin.bridge.StandInBridge;
import com.elrifen.standin.cloud.CloudStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Provisioning a bridge over its access point, through AlfredPackage, against the stand-in bridge and cloud. */
@RunWith(RobolectricTestRunner.class)
public class BridgeProvisioningTest {
    private CloudStandIn cloud;
    private StandInBridge bridge;
    private NativeModule module;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        bridge = new StandInBridge("T1", "ELRG000000002").start();
        bridge.showAccessPoint(RuntimeEnvironment.getApplication());
        PairingSession.apHost = bridge.host();
        PairingSession.apSshPort = bridge.sshPort();
        PairingSession.apPort = bridge.port();
        UdpSocketBase.localPort = 0;
        HostRunner.validatedNetwork();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> events.add(name + " " + data));
        module = SignedInModule.create(context);
    }

    @After
    public void tearDown() {
        HostRunner.invoke(module, "disconnectBridgeBinder", "[\"Alfred_T1\"]");
        bridge.stop();
        cloud.stop();
    }

    /** Idles the looper (fake time) and real time together until the event is sent. */
    private String await(String event) throws InterruptedException {
        for (int ms = 0; ms < 40000; ms += 50) {
            for (String e : events) {
                if (e.startsWith(event + " ")) return e;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        throw new AssertionError(event + " was not sent; events: " + events);
    }

    @Test
    public void bridgeJoinsTheChosenNetworkAndIsBoundToTheAccount() throws Exception {
        HostRunner.invoke(module, "requestBridgeAccess", "[]");
        HostRunner.invoke(module, "scanForBridgeDevices", "[\"T1\"]");
        assertTrue(await("onResponseBridgeWifiList").contains("home={index=0, open=0, signal=80, ssid=home}"));
        HostRunner.invoke(module, "requestWifiConfig", "[\"home\", \"home-secret\"]");
        assertEquals("onResponseWifiConfigSuccess {deviceID=ELRG000000002}", await("onResponseWifiConfigSuccess"));
        assertEquals("home", bridge.joinedSsid);
        assertEquals("alice", cloud.device("ELRG000000002").get("owner").getAsString());
    }

    @Test
    public void wifiListComesOverUdpWhenTcpGetsNoReply() throws Exception {
        bridge.tcpMute = true;
        HostRunner.invoke(module, "scanForBridgeDevices", "[\"T1\"]");
        assertTrue(await("onResponseBridgeWifiList").contains("guest={index=1, open=1, signal=55, ssid=guest}"));
    }
}
