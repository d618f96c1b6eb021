package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.elrifen.library.bridge.GatewayApDevice;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log2.LogFileWriter;
import com.elrifen.library.pairing.PairingSession;
import com.elrifen.library.socket.FramedTcpSocket;
import com.elrifen.library.socket.RawTcpSocket;
import com.elrifen.library.socket.SocketManager;
import com.elrifen.library.socket.TcpSocketBase;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Provisioning a bridge over its access point, through AlfredPackage, against the stand-in bridge and cloud. */
@RunWith(RobolectricTestRunner.class)
public class BridgeProvisioningTest {
    private CloudStandIn cloud;
    private StandInBridge bridge;
    private NativeModule module;
    /**
     * A copy-on-write list, so await can iterate it while events are still being appended.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** What a TCP link to the bridge hands on (the socket cases drive the link's read task themselves). */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * SocketCallback is an inner class and needs an enclosing SocketManager instance. Each payload
     * is decoded as UTF-8 and kept in arrival order.
     */
    private final SocketManager.SocketCallback<byte[]> receiver = new SocketManager().new SocketCallback<byte[]>() {
        @Override
        public void onReceive(byte[] data) {
            received.add(new String(data, StandardCharsets.UTF_8));
        }
    };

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
        // Each event sent to JS is stored as its name, a space and its data, the form that await
        // matches.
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
        // Up to 800 passes of 50 ms, so at most 40 s on each clock. Events are checked before each
        // idle, so an event already sent returns at once.
        for (int ms = 0; ms < 40000; ms += 50) {
            for (String e : events) {
                // Matching the name plus a space keeps one event from matching another whose name
                // merely starts the same way.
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
        // The list arrives as a map keyed by SSID, and the "home" entry must show index 0, open 0
        // and signal 80.
        assertTrue(await("onResponseBridgeWifiList").contains("home={index=0, open=0, signal=80, ssid=home}"));
        HostRunner.invoke(module, "requestWifiConfig", "[\"home\", \"home-secret\"]");
        assertEquals("onResponseWifiConfigSuccess {deviceID=ELRG000000002}", await("onResponseWifiConfigSuccess"));
        assertEquals("home", bridge.joinedSsid);
        assertEquals("alice", cloud.device("ELRG000000002").get("owner").getAsString());
    }

    @Test
    public void pairingLogLinesKeepTheBindTokenOut() throws Exception {
        HostRunner.invoke(module, "requestBridgeAccess", "[]");
        HostRunner.invoke(module, "scanForBridgeDevices", "[\"T1\"]");
        await("onResponseBridgeWifiList");
        Thread.sleep(1500); // the log's write thread drains its queue once a second
        String log = new String(Files.readAllBytes(LogFileWriter.getInstance().logFile.toPath()), "UTF-8");
        // Quotes are escaped in the log file, so this looks for the text pairing \"***\", the
        // masked token.
        assertTrue(log.contains("pairing \\\"***\\\""));
        // (?s) lets . cross line ends. The negative lookahead allows only null\" or ***\" right
        // after pairing \", so any other value following it anywhere in the file fails the test.
        assertFalse(log.matches("(?s).*pairing \\\\\"(?!null\\\\\"|\\*\\*\\*\\\\\").*"));
    }

    @Test
    public void aWifiListReplyWithoutHotspotsGivesAnEmptyList() {
        String reply = "{\"response\":\"wifi-list\",\"code\":0,\"model\":\"GW1\",\"hardver\":\"1\",\"softver\":\"3.1.0\",\"result\":{}}";
        // A reply whose result object is empty must parse to zero hotspots; the device is built on
        // the application with a null second argument.
        assertEquals(0, new GatewayApDevice(RuntimeEnvironment.getApplication(), null).parseWifiList(reply).getHotspots().size());
    }

    @Test
    public void pairingLogsGoOnWhileAnUploadWaitsForANetwork() throws Exception {
        // on the bridge's access point the phone has no validated network, so an upload pass waits up to 60 s for one
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities from newInstance carry no flags, so the active network is not validated
        // while the upload pass runs.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // A separate writer rather than the shared getInstance one; its own write thread is
        // interrupted at the end.
        LogFileWriter log = new LogFileWriter();
        log.enqueue("I", "ELRG000000002", "connecting", "");
        // Gives the write thread its once-a-second pass over the first line before the upload
        // thread starts.
        Thread.sleep(1500);
        Thread upload = log.new LogReadThread();
        upload.start();
        // Half a second lets the upload pass reach its wait for a network before the second
        // enqueue.
        Thread.sleep(500);
        Thread pairing = new Thread(() -> log.enqueue("I", "ELRG000000002", "connected", ""));
        pairing.start();
        // The enqueue must return within 5 s even though the upload pass can wait up to 60 s; a
        // pairing thread still alive fails the assertion below.
        pairing.join(5000);
        // Both threads are interrupted before the assertion, so a failing case does not leave them
        // running.
        upload.interrupt();
        log.writeThread.interrupt(); // it drains the shared queue, so it must not outlive this case
        assertFalse(pairing.isAlive());
    }

    @Test
    public void wifiListComesOverUdpWhenTcpGetsNoReply() throws Exception {
        // With TCP muted, the list can only arrive over UDP; the "guest" entry shows it did.
        bridge.tcpMute = true;
        HostRunner.invoke(module, "scanForBridgeDevices", "[\"T1\"]");
        assertTrue(await("onResponseBridgeWifiList").contains("guest={index=1, open=1, signal=55, ssid=guest}"));
    }

    @Test
    public void suggestionForASecuredNetworkCarriesItsPassword() {
        Context app = RuntimeEnvironment.getApplication();
        // connectWifi must return true and leave a network suggestion whose passphrase is read
        // back from the shadowed WifiManager.
        assertTrue(ByteCodec.connectWifi(app, "home", "home-secret", 2));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("home-secret", wifi.getNetworkSuggestions().get(0).getPassphrase());
    }

    @Test
    public void framedLinkKeepsEveryFrameHoweverTheReadsCutThem() throws Exception {
        // Frames come from the link's own wrapPacket, so the test does not hard-code the header
        // layout.
        FramedTcpSocket link = new FramedTcpSocket(receiver);
        String big = "x".repeat(40000);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(link.wrapPacket("one".getBytes()));
        frames.write(link.wrapPacket(big.getBytes()));
        frames.write(link.wrapPacket("three".getBytes()));
        byte[] all = frames.toByteArray();
        // A loopback server on port 0 gives a real socket pair on a free port; the phone side
        // becomes link.socket, which readLoop reads.
        try (ServerSocket server = new ServerSocket(0); Socket phone = new Socket("127.0.0.1", server.getLocalPort());
             Socket bridgeSide = server.accept()) {
            link.socket = phone;
            // the first read ends inside the second frame's header
            bridgeSide.getOutputStream().write(all, 0, 19 + 10);
            link.readLoop();
            // then the rest: a 40000-byte payload over several reads and the third frame behind it
            bridgeSide.getOutputStream().write(all, 29, all.length - 29);
            // Shutting down output gives the reader end of stream once every byte has been read.
            bridgeSide.shutdownOutput();
            // Up to 20 more readLoop passes, stopping once three payloads have arrived; the
            // 40000-byte payload is expected to take several reads.
            for (int i = 0; i < 20 && received.size() < 3; i++) {
                link.readLoop();
            }
        }
        // Payloads must come out whole and in order, however the reads split them.
        assertEquals(Arrays.asList("one", big, "three"), received);
    }

    @Test
    public void resetLinkIsReportedDisconnected() throws Exception {
        // The same check runs on both link types, with one shared receiver.
        for (TcpSocketBase<byte[]> link : Arrays.asList(new FramedTcpSocket(receiver), new RawTcpSocket(receiver))) {
            try (ServerSocket server = new ServerSocket(0)) {
                link.socket = new Socket("127.0.0.1", server.getLocalPort());
                Socket bridgeSide = server.accept();
                // Linger on with a timeout of 0 makes close send a TCP reset instead of an orderly
                // close, so the read ends in a reset rather than end of stream.
                bridgeSide.setSoLinger(true, 0);
                bridgeSide.close();
                link.readLoop();
                // The class name is the failure message, telling which link still reports itself
                // connected.
                assertFalse(link.getClass().getSimpleName(), link.isConnected());
            }
        }
    }
}
