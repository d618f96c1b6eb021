// Stand-in for the Wi-Fi bridge (gateway) in access-point mode: its config service over TCP and UDP and its SSH
// login, on 127.0.0.1 ephemeral ports, and the access point as Robolectric's Wi-Fi shadows show it.
package com.elrifen.standin.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elrifen.standin.cloud.CloudStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A bridge waiting to be provisioned, seen by the phone as the access point {@code Alfred_<tempID>}.
 * <ul>
 * <li>TCP and UDP on one port number ({@link #port()}): JSON requests, framed (16-byte header AC AC AE AE 00 01 01 00,
 * payload length at bytes 14-15) or raw, answered the way each request came (UDP: the length's byte order too).
 * {@code wifi-list} lists {@link #networks}; {@code wifi-config} is checked at once (code 0 or a negative code), then
 * the bridge tries the network's password and registers with the cloud at the {@code sdc:sdcport} it was sent,
 * answers 1 (or a negative code) and leaves AP mode (closes the TCP link). {@link #wifiConfigCode} makes it answer
 * every {@code wifi-config} with one code instead, for error-path runs.</li>
 * <li>SSH ({@link #sshPort()}): user {@code root}, public key {@code stubs/bridge/test_key.pub} only. The library only
 * logs in (no command, shell or forwarding is used), so none is offered.</li>
 * </ul>
 */
public final class StandInBridge {

    /** wifi-config result codes (APConfigWifiResponseBean.Code). */
    public static final int SUCCESS = 0, REGISTER_OK = 1, ERR_PARSE = -1, ERR_PASSWORD = -3, ERR_TOKEN = -4,
            ERR_SCAN = -5, ERR_SDC = -6, ERR_REQ_BIND = -7;
    static final byte[] MAGIC = {(byte) 0xAC, (byte) 0xAC, (byte) 0xAE, (byte) 0xAE, 0, 1, 1, 0};
    /** Frames to the phone are spaced, about one a run of its read task (once a second). */
    static final long FRAME_GAP_MS = 1500;

    /** A network the bridge can see; an empty password means open. */
    public static final class Network {
        public final String ssid, password;
        public final int signal, channel;

        public Network(String ssid, String password, int signal, int channel) {
            this.ssid = ssid;
            this.password = password;
            this.signal = signal;
            this.channel = channel;
        }
    }

    public final String tempId, deviceId;
    public String model = "GW1", hardwareVer = "1", softwareVer = "3.1.0", mac = "02:00:00:00:00:01";
    /** What the bridge's radio sees; a network's "i" is its place here. */
    public final List<Network> networks = new CopyOnWriteArrayList<>(Arrays.asList(
            new Network("home", "home-secret", 80, 6), new Network("guest", "", 55, 11)));
    /** When set, every wifi-config is answered with this code and nothing else (-Dbridge.wifiConfigCode). */
    public volatile Integer wifiConfigCode = Integer.getInteger("bridge.wifiConfigCode");
    /** When set, requests over TCP are read and left unanswered (the phone then resends them over UDP). */
    public volatile boolean tcpMute;
    public Path authorizedKey = Paths.get("stubs/bridge/test_key.pub");
    /** The network the bridge joined after a successful wifi-config; null while it is in AP mode. */
    public volatile String joinedSsid;

    final InetAddress loopback = InetAddress.getLoopbackAddress();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bridge-stand-in");
        t.setDaemon(true);
        return t;
    });
    final List<Socket> links = new CopyOnWriteArrayList<>();
    ServerSocket tcp;
    DatagramSocket udp;
    SshServer ssh;

    public StandInBridge(String tempId, String deviceId) {
        this.tempId = tempId;
        this.deviceId = deviceId;
    }

    public String ssid() {
        return "Alfred_" + tempId;
    }

    public String host() {
        return loopback.getHostAddress();
    }

    /** TCP and UDP port (one number, as the code uses one port for both). */
    public int port() {
        return tcp.getLocalPort();
    }

    public int sshPort() {
        return ssh.getPort();
    }

    public StandInBridge start() throws IOException {
        // one free number for both TCP and UDP
        for (int i = 0; udp == null; i++) {
            tcp = new ServerSocket(0, 50, loopback);
            try {
                udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
            } catch (IOException e) {
                tcp.close();
                if (i == 20) throw e;
            }
        }
        pool.execute(this::acceptTcp);
        pool.execute(this::serveUdp);
        PublicKey allowed;
        try {
            allowed = AuthorizedKeyEntry.readAuthorizedKeys(authorizedKey).get(0)
                    .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(host());
        ssh.setPort(0);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPublickeyAuthenticator((user, key, session) -> "root".equals(user) && KeyUtils.compareKeys(allowed, key));
        ssh.start();
        return this;
    }

    public void stop() {
        try {
            if (ssh != null) ssh.stop(true);
        } catch (IOException ignored) {
        }
        close(tcp);
        if (udp != null) udp.close();
        for (Socket s : links) close(s);
        pool.shutdownNow();
    }

    /**
     * Puts the access point in range of Robolectric's phone and the phone on it (scan results and connection info
     * of ShadowWifiManager; the shadow does not join a suggested network by itself). Call on the test's thread.
     */
    public void showAccessPoint(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String bssid = mac.toLowerCase();
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(ssid(), bssid, "[ESS]", -40, 2437)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(ssid());
        shadow.setBSSID(bssid);
        shadow.setNetworkId(1);
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    // ---------------------------------------------------------------- links

    /** Where answers to one request go. */
    abstract static class Link {
        abstract void send(String json);

        /** The bridge leaves AP mode. */
        void leave() {
        }
    }

    void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                links.add(s);
                pool.execute(() -> serveTcp(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    void serveTcp(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            long[] nextSend = {0};
            for (int first; (first = in.read()) >= 0; ) {
                byte[] payload;
                boolean framed = first == (MAGIC[0] & 0xFF);
                if (framed) {
                    byte[] head = new byte[16];
                    head[0] = (byte) first;
                    in.readFully(head, 1, 15);
                    payload = new byte[((head[14] & 0xFF) << 8) | (head[15] & 0xFF)];
                    in.readFully(payload);
                    if (!Arrays.equals(Arrays.copyOf(head, 4), Arrays.copyOf(MAGIC, 4))) continue;
                } else {
                    // raw: one request a write, no delimiter
                    payload = new byte[1 + in.available()];
                    payload[0] = (byte) first;
                    in.readFully(payload, 1, payload.length - 1);
                }
                if (tcpMute) continue;
                handle(new String(payload, StandardCharsets.UTF_8), new Link() {
                    @Override
                    void send(String json) {
                        synchronized (nextSend) {
                            try {
                                Thread.sleep(Math.max(0, nextSend[0] - System.currentTimeMillis()));
                                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                                out.write(framed ? frame(body, true) : body);
                                out.flush();
                                nextSend[0] = System.currentTimeMillis() + FRAME_GAP_MS;
                                log("tcp sends", json);
                            } catch (IOException | InterruptedException e) {
                                close(s);
                            }
                        }
                    }

                    @Override
                    void leave() {
                        close(s);
                    }
                });
            }
        } catch (IOException ignored) {
            // the phone closed the link
        } finally {
            close(s);
            links.remove(s);
        }
    }

    void serveUdp() {
        byte[] buffer = new byte[16 * 1024];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            boolean framed = data.length >= 16 && Arrays.equals(Arrays.copyOf(data, 4), Arrays.copyOf(MAGIC, 4));
            byte[] payload = framed ? Arrays.copyOfRange(data, 16, data.length) : data;
            // answer the length in the byte order it was sent in
            boolean bigEndian = !framed || (((data[14] & 0xFF) << 8) | (data[15] & 0xFF)) == payload.length;
            SocketAddress phone = packet.getSocketAddress();
            handle(new String(payload, StandardCharsets.UTF_8), new Link() {
                @Override
                void send(String json) {
                    byte[] body = json.getBytes(StandardCharsets.UTF_8);
                    byte[] out = framed ? frame(body, bigEndian) : body;
                    try {
                        udp.send(new DatagramPacket(out, out.length, phone));
                        log("udp sends", json);
                    } catch (IOException ignored) {
                    }
                }
            });
        }
    }

    static byte[] frame(byte[] payload, boolean bigEndian) {
        byte[] f = Arrays.copyOf(MAGIC, 16 + payload.length);
        f[bigEndian ? 14 : 15] = (byte) (payload.length >> 8);
        f[bigEndian ? 15 : 14] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 16, payload.length);
        return f;
    }

    // ---------------------------------------------------------------- messages

    void handle(String text, Link link) {
        log("<-", text);
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return; // no command to answer to
        }
        String command = str(request, "request");
        switch (command) {
            case "wifi-list": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < networks.size(); i++) {
                    Network n = networks.get(i);
                    JsonObject h = new JsonObject();
                    h.addProperty("i", i);
                    h.addProperty("ssid", n.ssid);
                    h.addProperty("open", n.password.isEmpty() ? 1 : 0);
                    h.addProperty("signal", n.signal);
                    h.addProperty("ch", n.channel);
                    list.add(h);
                }
                JsonObject result = new JsonObject();
                result.add("wifilist", list);
                JsonObject reply = reply(command, SUCCESS);
                reply.addProperty("model", model);
                reply.addProperty("hardver", hardwareVer);
                reply.addProperty("softver", softwareVer);
                reply.add("result", result);
                link.send(reply.toString());
                break;
            }
            case "wifi-config":
                wifiConfig(request, link);
                break;
            default:
                link.send(reply(command, ERR_PARSE).toString());
        }
    }

    void wifiConfig(JsonObject request, Link link) {
        Integer forced = wifiConfigCode;
        if (forced != null) {
            link.send(reply("wifi-config", forced).toString());
            return;
        }
        Network network = null;
        for (Network n : networks) {
            if (n.ssid.equals(str(request, "ssid"))) network = n;
        }
        String token = str(request, "token"), sdc = str(request, "sdc");
        int checked = str(request, "ssid").isEmpty() ? ERR_PARSE : network == null ? ERR_SCAN
                : token.isEmpty() ? ERR_TOKEN : sdc.isEmpty() ? ERR_SDC : SUCCESS;
        link.send(reply("wifi-config", checked).toString());
        if (checked != SUCCESS) return;
        Network chosen = network;
        String password = str(request, "password");
        int sdcPort = request.has("sdcport") ? request.get("sdcport").getAsInt() : 0;
        pool.execute(() -> {
            // joins the network, then registers where it was told; on success it leaves AP mode
            int code = !chosen.password.isEmpty() && !chosen.password.equals(password) ? ERR_PASSWORD
                    : register(sdc, sdcPort, token);
            link.send(reply("wifi-config", code).toString());
            if (code == REGISTER_OK) {
                joinedSsid = chosen.ssid;
                link.leave();
            }
        });
    }

    /** POSTs {token, deviceId, mac, deviceMode} to the cloud's device registration at sdc:sdcport. */
    int register(String sdc, int sdcPort, String token) {
        try {
            // this stand-in talks to this machine only
            if (!InetAddress.getByName(sdc).isLoopbackAddress()) return ERR_SDC;
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            data.addProperty("deviceId", deviceId);
            data.addProperty("mac", mac);
            data.addProperty("deviceMode", model);
            JsonObject body = new JsonObject();
            body.add("data", data);
            HttpURLConnection c = (HttpURLConnection) new URL("http", sdc, sdcPort, CloudStandIn.REGISTER_PATH).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            log("registered:", answer.toString());
            if ("ok".equalsIgnoreCase(str(answer, "status"))) return REGISTER_OK;
            return "1004".equals(str(answer, "code")) ? ERR_TOKEN : ERR_REQ_BIND;
        } catch (IOException | RuntimeException e) {
            return ERR_SDC;
        }
    }

    static JsonObject reply(String command, int code) {
        JsonObject r = new JsonObject();
        r.addProperty("response", command);
        r.addProperty("code", code);
        return r;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    static void log(String what, String text) {
        System.out.println("bridge " + what + " " + text);
    }
}
