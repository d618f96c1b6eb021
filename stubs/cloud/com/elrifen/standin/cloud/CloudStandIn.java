// Stand-in for the maker's cloud (sdk, sdc, uac, dev, gateway and log services): one HTTP server on 127.0.0.1 answering from cloud.json.
package com.elrifen.standin.cloud;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.lock.LockFrameUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's cloud servers (sdk, sdc, uac, dev, gateway, log): one HTTP server on
 * 127.0.0.1, each service under its own path prefix ({@link #url(String)}), answering the POSTs the
 * library makes ({"meta":…,"data":…} in, {"status","code","message","result"} out) from stored state.
 * The state starts from cloud.json beside this file on each start and lives in memory: allies with
 * their keys, users, devices (locks with their identity, bridges with their sub-locks, owner ""
 * = not bound), token lifetimes and time zones. Signed calls are checked (X-UAC-Signature with the
 * ally's secret for sdk-init, with the session's sign token elsewhere). The bridge stand-in
 * registers at {@link #REGISTER_PATH}; the lock stand-in sets {@link #lockLink} to answer frames
 * relayed by /v1/transparent-cmd.
 */
public final class CloudStandIn {

    public static final Path DATA = Paths.get("stubs/cloud/cloud.json");
    /** Where a provisioned bridge registers: {token, deviceId[, mac, deviceMode]} on devSdcUrl. */
    public static final String REGISTER_PATH = "/devsdc/v1/register";

    /** The lock stand-in's command handling: a plain 20-byte frame in, its plain status reply out (null: no answer). */
    public interface LockLink {
        byte[] command(String lockId, byte[] frame);
    }

    public static volatile LockLink lockLink;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final JsonObject data;
    final HttpServer server;
    final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-stand-in");
        t.setDaemon(true);
        return t;
    });
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Session> refreshes = new HashMap<>();
    final Map<String, JsonObject> bindTokens = new HashMap<>();
    final Map<String, Integer> subBinds = new HashMap<>();
    final Map<String, int[]> commands = new HashMap<>();
    int keepAlives;

    static final class Session {
        JsonObject ally;
        String username, signToken;
        long accessExpires, refreshExpires;
    }

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static JsonObject readData(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static CloudStandIn start(int port) throws IOException {
        return start(port, DATA);
    }

    /** Port 0 picks a free one; the library reaches it through sdk_url ({@link #url(String) url("sdk")}). */
    public static CloudStandIn start(int port, Path file) throws IOException {
        return new CloudStandIn(port, readData(file));
    }

    CloudStandIn(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL of a service: sdk, sdc, uac, dev, gw or log. */
    public String url(String service) {
        return "http://127.0.0.1:" + port() + "/" + service;
    }

    /** A copy of one stored device (by deviceId or lock _id), or null. */
    public synchronized JsonObject device(String id) {
        JsonObject d = find(id);
        return d == null ? null : d.deepCopy();
    }

    /**
     * A guest code for a lock, as the maker's system issues one (checked by TokenConnection.validateToken):
     * base64url(info) + "." + base64url(HMAC-SHA256(guestKey, info)), info = "password1.password2.systemId.expireMs"
     * with the lock's credentials as the cloud hands them to its owner, and the guest key of the owner's ally.
     */
    public synchronized String guestCode(String lockId, long expireMillis) throws GeneralSecurityException {
        JsonObject d = find(lockId), ally = data.getAsJsonArray("allies").get(0).getAsJsonObject();
        for (JsonElement a : data.getAsJsonArray("allies"))
            for (JsonElement u : a.getAsJsonObject().getAsJsonArray("users"))
                if (str(u.getAsJsonObject(), "username").equals(str(d, "owner"))) ally = a.getAsJsonObject();
        JsonObject ext = obj(lockBean(d, str(d, "owner")), "extend");
        String info = str(ext, "password1") + "." + str(ext, "password2") + "." + str(ext, "systemId") + "." + expireMillis;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(str(ally, "guestKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(info.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(mac.doFinal(info.getBytes(StandardCharsets.UTF_8)));
    }

    // ----------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath();
        int cut = path.indexOf('/', 1);
        String service = cut < 0 ? "" : path.substring(1, cut);
        String endpoint = cut < 0 ? path : path.substring(cut);
        JsonObject reply = new JsonObject();
        try {
            JsonObject req = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject meta = obj(req, "meta"), in = obj(req, "data");
            JsonElement result;
            synchronized (this) {
                result = route(ex, service, endpoint, body, meta, in);
            }
            if (result == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            reply.addProperty("status", "ok");
            reply.addProperty("code", "0");
            reply.addProperty("message", "");
            reply.add("result", result);
        } catch (RuntimeException e) {
            reply.addProperty("status", "fail");
            reply.addProperty("code", String.valueOf(e instanceof Refusal ? ((Refusal) e).code : 400));
            reply.addProperty("message", e instanceof Refusal ? e.getMessage() : "Bad request: " + e);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    JsonElement route(HttpExchange ex, String service, String endpoint, byte[] body, JsonObject meta, JsonObject in) {
        String path = ex.getRequestURI().getRawPath();
        switch (service + endpoint) {
            case "sdk/v1/sdk-init": {
                JsonObject ally = ally(str(in, "accessKeyID"));
                if (ally == null) throw new Refusal(1001, "Unknown ally: " + str(in, "accessKeyID"));
                if (!signed(ex, path, body, str(ally, "secretAccessKey")))
                    throw new Refusal(1001, "Invalid secret access key or signature");
                JsonObject r = new JsonObject();
                r.addProperty("guestKey", str(ally, "guestKey"));
                r.addProperty("sdcUrl", url("sdc"));
                r.addProperty("vendor", str(ally, "vendor"));
                return r;
            }
            case "sdc/v1/app-startup": {
                JsonObject c = new JsonObject();
                c.addProperty("uacUrl", url("uac"));
                c.addProperty("lockUrl", url("dev"));
                c.addProperty("gatewayUrl", url("gw"));
                c.addProperty("logServerUrl", url("log"));
                c.addProperty("wifiLockUrl", "127.0.0.1:" + port());
                c.addProperty("devSdcUrl", "127.0.0.1:" + port());
                JsonObject r = new JsonObject();
                r.add("appConfig", c);
                return r;
            }
            case "sdc/v1/timezones":
                return data.get("timezones").deepCopy();
            case "uac/v1/fast-signin": {
                JsonObject ally = ally(str(meta, "accessKeyID"));
                if (ally == null || !str(ally, "allyName").equals(str(in, "allyName")))
                    throw new Refusal(1002, "Unknown ally name: " + str(in, "allyName"));
                for (JsonElement u : ally.getAsJsonArray("users"))
                    if (str(u.getAsJsonObject(), "allyToken").equals(str(in, "allyToken")))
                        return signin(ally, str(u.getAsJsonObject(), "username"));
                throw new Refusal(1002, "Invalid ally token");
            }
            case "uac/v1/refresh-token": {
                Session s = refreshes.get(str(in, "refreshToken"));
                if (s == null || s.refreshExpires < now()) throw new Refusal(1010, "Refresh token is invalid or expired");
                return signin(s.ally, s.username);
            }
            case "devsdc/v1/register":
                return registerBridge(str(in, "token"), str(in, "deviceId"), in);
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Session s = sessions.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (s == null || s.accessExpires < now()) throw new Refusal(1003, "Access token is invalid or expired");
        if (!signed(ex, path, body, s.signToken)) throw new Refusal(1003, "Signature mismatch");
        String user = s.username;
        JsonObject empty = new JsonObject();
        switch (service + endpoint) {
            case "log/v1/keepalive":
                keepAlives++;
                return empty;
            case "sdc/v1/wipe-data":
                for (JsonElement id : arr(in, "dids")) {
                    JsonObject d = find(id.getAsString());
                    if (d != null && str(d, "owner").isEmpty() && d.has("lock")) {
                        lock(d).add("logs", new JsonArray());
                        obj(lock(d), "extend").add("keys", new JsonArray());
                    }
                }
                return empty;
            case "uac/v2/device-list": {
                JsonArray con = new JsonArray(), gen = new JsonArray();
                for (JsonElement e : devices()) {
                    JsonObject d = e.getAsJsonObject();
                    if (!user.equals(str(d, "owner"))) continue;
                    JsonObject c = pick(d, "deviceId", "mac", "deviceType", "aliasName", "conTs");
                    c.addProperty("conStatus", 1);
                    c.addProperty("conType", 0);
                    con.add(c);
                    gen.add(pick(d, "deviceId", "master", "slaves", "deviceType", "vendorCode", "deviceMode"));
                }
                JsonObject r = new JsonObject();
                r.add("conDevices", con);
                r.add("devGenerals", gen);
                return r;
            }
            case "uac/v1/unbind": {
                JsonObject d = find(str(in, "deviceId"));
                if (d == null || !(user.equals(str(d, "owner")) || num(d, "isPreemptBind") == 1))
                    throw new Refusal(2001, "Device not found in this account");
                unbind(d);
                return empty;
            }
            case "uac/v1/bind-status": {
                JsonObject d = find(str(in, "deviceId"));
                if (d == null) d = byMac(str(in, "mac"));
                if (d == null) throw new Refusal(2001, "Unknown device");
                String owner = str(d, "owner");
                JsonObject r = pick(d, "deviceId", "mac", "isPreemptBind");
                r.addProperty("status", owner.isEmpty() ? 0 : owner.equals(user) ? 1 : 2);
                r.addProperty("master", owner);
                r.add("pairs", new JsonArray());
                return r;
            }
            case "uac/v1/bind": {
                JsonObject d = mine(str(in, "deviceId"), user);
                String token = random();
                d.addProperty("bindToken", token);
                return new JsonPrimitive(token);
            }
            case "uac/v1/req-bind": {
                JsonObject t = new JsonObject();
                t.addProperty("user", user);
                t.addProperty("expires", now() + num(obj(data, "tokens"), "bindExpireSec"));
                t.addProperty("deviceId", "");
                t.addProperty("retCode", 1);
                String token = random();
                bindTokens.put(token, t);
                JsonObject r = new JsonObject();
                r.addProperty("token", token);
                r.addProperty("expireSec", num(obj(data, "tokens"), "bindExpireSec"));
                return r;
            }
            case "uac/v1/check-bind": {
                JsonObject t = bindTokens.get(str(in, "bindToken"));
                if (t == null || !user.equals(str(t, "user"))) throw new Refusal(1004, "Bind token is invalid");
                if (num(t, "retCode") == 1 && num(t, "expires") < now()) throw new Refusal(1004, "Bind token has expired");
                return pick(t, "deviceId", "retCode");
            }
            case "uac/v1/sub-bind":
                attach(gateway(str(in, "masterId"), user), mine(str(in, "slaveId"), user));
                return empty;
            case "uac/v1/sub-unbind": {
                JsonObject lock = mine(str(in, "slaveId"), user);
                detach(gateway(str(in, "masterId"), user), lock);
                if (!"1".equals(str(in, "reserve"))) unbind(lock);
                return empty;
            }
            case "dev/v3/dev/detail": {
                JsonArray r = new JsonArray();
                for (JsonElement e : arr(in, "devs")) {
                    JsonObject d = find(str(e.getAsJsonObject(), "deviceid"));
                    if (d != null && d.has("lock") && user.equals(str(d, "owner"))) r.add(lockBean(d, user));
                }
                return r;
            }
            case "dev/v3/dev/baseinfo": {
                JsonArray r = new JsonArray();
                for (JsonElement id : arr(in, "deviceids")) {
                    JsonObject d = find(id.getAsString());
                    if (d != null && d.has("lock")) r.add(lockBean(d, user));
                }
                for (JsonElement mac : arr(in, "macs")) {
                    JsonObject d = byMac(mac.getAsString());
                    if (d != null && d.has("lock")) r.add(lockBean(d, user));
                }
                return r;
            }
            case "dev/v2/userdevs/bind": {
                JsonObject d = find(str(in, "deviceid"));
                if (d == null || !d.has("lock")) throw new Refusal(2001, "Unknown device");
                String owner = str(d, "owner");
                if (!owner.isEmpty() && !owner.equals(user) && num(d, "isPreemptBind") != 1)
                    throw new Refusal(2002, "Device is bound by others");
                d.addProperty("owner", user);
                d.add("conTs", in.get("bindtime"));
                obj(lock(d), "extend").add("bindtime", in.get("bindtime"));
                return lockBean(d, user);
            }
            case "dev/v2/userdevs/unbind": {
                JsonObject d = find(str(in, "deviceid"));
                if (d != null && user.equals(str(d, "owner"))) unbind(d);
                return empty;
            }
            case "dev/v3/dev/postinfo": {
                JsonObject d = lockOf(in);
                if (d == null || !(user.equals(str(d, "owner")) || num(d, "isPreemptBind") == 1))
                    throw new Refusal(2001, "Device not found in this account");
                JsonObject ext = obj(lock(d), "extend");
                for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                    if (e.getKey().equals("did") || e.getKey().equals("deviceid")) continue;
                    boolean secret = e.getKey().startsWith("password") && e.getValue().isJsonPrimitive();
                    ext.add(e.getKey(), secret ? new JsonPrimitive(LockFrameUtils.decryptString(e.getValue().getAsString())) : e.getValue());
                }
                return empty;
            }
            case "dev/v1/dev/postkeys": {
                JsonArray keys = obj(lock(ownedLock(in, user)), "extend").getAsJsonArray("keys");
                for (JsonElement k : arr(in, "del")) removeKey(keys, k.getAsJsonObject());
                for (JsonElement k : arr(in, "add")) {
                    removeKey(keys, k.getAsJsonObject());
                    keys.add(k);
                }
                return empty;
            }
            case "dev/v1/dev/keyschedule": {
                JsonArray keys = obj(lock(ownedLock(in, user)), "extend").getAsJsonArray("keys");
                for (JsonElement k : arr(in, "devs")) {
                    JsonObject old = removeKey(keys, k.getAsJsonObject());
                    if (old != null) old.entrySet().forEach(e -> {
                        if (!k.getAsJsonObject().has(e.getKey())) k.getAsJsonObject().add(e.getKey(), e.getValue());
                    });
                    keys.add(k);
                }
                return empty;
            }
            case "dev/v1/dev/postlog": {
                JsonArray logs = lock(ownedLock(in, user)).getAsJsonArray("logs");
                for (JsonElement l : arr(in, "logs")) if (!logs.contains(l)) logs.add(l);
                return empty;
            }
            case "dev/v1/dev/showlog": {
                List<JsonElement> logs = new ArrayList<>();
                lock(ownedLock(in, user)).getAsJsonArray("logs").forEach(logs::add);
                logs.sort((a, b) -> Long.compare(num(b.getAsJsonObject(), "time"), num(a.getAsJsonObject(), "time")));
                long limit = num(in, "limit") > 0 ? num(in, "limit") : 20, page = Math.max(1, num(in, "page"));
                JsonArray slice = new JsonArray();
                for (long i = (page - 1) * limit; i < Math.min(logs.size(), page * limit); i++) slice.add(logs.get((int) i));
                JsonObject r = new JsonObject();
                r.addProperty("lasttime", logs.isEmpty() ? 0 : num(logs.get(0).getAsJsonObject(), "time"));
                r.add("logs", slice);
                return r;
            }
            case "gw/v1/fetch-infos": {
                JsonArray infos = new JsonArray();
                for (JsonElement e : arr(in, "devices")) {
                    JsonObject d = find(str(e.getAsJsonObject(), "deviceId"));
                    if (d == null || !d.has("gateway") || !user.equals(str(d, "owner"))) continue;
                    JsonObject g = obj(d, "gateway"), info = new JsonObject();
                    for (JsonElement scope : arr(e.getAsJsonObject(), "scopes")) {
                        String key = scope.getAsString().equals("new-fwversion") ? "newFwversion" : scope.getAsString();
                        if (key.equals("base")) {
                            JsonObject base = pick(d, "deviceId", "aliasName", "deviceMode", "deviceType", "vendorCode", "onlineStatus");
                            base.add("fwVersion", g.get("fwVersion"));
                            base.add("hardVersion", g.get("hardVersion"));
                            info.add("base", base);
                        } else if (g.has(key)) {
                            info.add(key, g.get(key).deepCopy());
                        }
                    }
                    JsonObject item = pick(d, "deviceId", "deviceType");
                    item.add("info", info);
                    infos.add(item);
                }
                JsonObject r = new JsonObject();
                r.add("infos", infos);
                return r;
            }
            case "gw/v1/remove": {
                JsonObject d = find(str(in, "deviceId"));
                if (d != null && d.has("gateway") && (str(d, "owner").isEmpty() || user.equals(str(d, "owner"))))
                    for (JsonElement id : d.getAsJsonArray("slaves").deepCopy()) detach(d, find(id.getAsString()));
                return empty;
            }
            case "gw/v1/unbind": {
                JsonObject lock = find(str(in, "subDeviceId"));
                if (lock == null) throw new Refusal(2001, "Unknown device");
                JsonObject g = in.has("deviceId") ? gateway(str(in, "deviceId"), user) : find(str(lock, "master"));
                if (g != null) detach(g, lock);
                return empty;
            }
            case "gw/v1/bind":
                attach(gateway(str(in, "deviceId"), user), mine(str(in, "subDeviceId"), user));
                return empty;
            case "gw/v1/query-bind-req": {
                JsonObject g = gateway(str(in, "deviceId"), user), lock = find(str(in, "subDeviceId"));
                boolean reachable = lock != null && user.equals(str(lock, "owner"))
                        && str(lock, "mac").equalsIgnoreCase(str(in, "subDeviceMac"));
                subBinds.put(str(g, "deviceId") + "|" + str(in, "subDeviceId"), !reachable ? 2 : num(g, "onlineStatus") == 2 ? 1 : 0);
                return empty;
            }
            case "gw/v1/query-bind-res": {
                JsonObject r = new JsonObject();
                r.addProperty("deviceid", str(gateway(str(in, "deviceId"), user), "deviceId"));
                r.addProperty("subDeviceId", str(in, "subDeviceId"));
                r.addProperty("status", subBinds.getOrDefault(str(in, "deviceId") + "|" + str(in, "subDeviceId"), 2));
                return r;
            }
            case "gw/v1/restart":
                gateway(str(in, "deviceId"), user).addProperty("lastRestart", now());
                return empty;
            case "gw/v1/reset": {
                JsonObject g = gateway(str(in, "deviceId"), user);
                for (JsonElement id : g.getAsJsonArray("slaves").deepCopy()) detach(g, find(id.getAsString()));
                JsonObject tc = new JsonObject();
                tc.addProperty("tzValue", 0);
                tc.addProperty("tzName", "UTC");
                tc.addProperty("tzDistrict", "");
                obj(g, "gateway").add("timeConfig", tc);
                return empty;
            }
            case "gw/v1/time-config":
                obj(gateway(str(in, "deviceId"), user), "gateway").add("timeConfig", pick(in, "tzValue", "tzName", "tzDistrict"));
                return empty;
            case "gw/v1/transparent-cmd": {
                JsonObject g = gateway(str(in, "deviceId"), user), lock = find(str(in, "subDeviceId"));
                if (lock == null || !str(g, "deviceId").equals(str(lock, "master")))
                    throw new Refusal(2001, "Sub-device not under this bridge");
                String key = str(g, "deviceId") + "|" + str(lock, "deviceId") + "|" + str(in, "seqId");
                byte[] frame = hex(str(in, "data"));
                LockLink link = lockLink;
                commands.put(key, link == null || num(g, "onlineStatus") != 2 ? new int[]{2, 3} : new int[]{0, 0});
                if (commands.get(key)[0] == 0) executor.execute(() -> {
                    byte[] reply = link.command(str(lock, "deviceId"), frame);
                    boolean done = reply != null && (reply[0] != 0 || reply[4] == 0);
                    synchronized (this) {
                        commands.put(key, reply == null ? new int[]{2, 2} : done ? new int[]{1, 0} : new int[]{2, 1});
                        if (done) report(lock, frame);
                    }
                });
                return empty;
            }
            case "gw/v1/transparent-cmd-res": {
                int[] r = commands.getOrDefault(str(in, "deviceId") + "|" + str(in, "subDeviceId") + "|" + str(in, "seqId"), new int[]{2, 1});
                JsonObject o = new JsonObject();
                o.addProperty("status", r[0]);
                o.addProperty("err", r[1]);
                return o;
            }
            case "gw/v2/devstatus": {
                // one entry per device asked about; a device asked with sub-devices is answered by them
                JsonArray value = new JsonArray();
                for (JsonElement e : arr(in, "devs")) {
                    JsonArray subs = arr(e.getAsJsonObject(), "subDevices");
                    for (JsonElement q : subs.size() > 0 ? subs : single(e)) {
                        JsonObject d = find(str(q.getAsJsonObject(), "deviceId"));
                        if (d == null || !user.equals(str(d, "owner"))) continue;
                        JsonObject m = find(str(d, "master"));
                        JsonObject st = pick(d, "deviceId", "deviceType", "lockStatus", "blesignal");
                        st.addProperty("onlineStatus", num(m != null ? m : d, "onlineStatus"));
                        st.addProperty("malfunction", 0);
                        st.addProperty("blesignalTs", now());
                        value.add(st);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("value", value);
                return r;
            }
        }
        return null;
    }

    /**
     * What the bridge reports to the cloud after a lock command went through, read from the command's frame: the
     * lock's state and its codes with their schedules (stored as the lock details' keys, by source type and index).
     */
    void report(JsonObject lock, byte[] frame) {
        byte[] p = Arrays.copyOfRange(frame, 4, 20);
        JsonArray keys = obj(lock(lock), "extend").getAsJsonArray("keys");
        JsonObject key = new JsonObject();
        switch (frame[3]) {
            case 0x02: // [0 unlock | 1 lock, …] (lockStatus 1 = unlocked)
                lock.addProperty("lockStatus", p[0] == 0 ? 1 : 0);
                return;
            case 0x03: // [1 add | 3 delete, wire type, index, …]; index 0xFF deletes every code of the type
                key.addProperty("type", KdsLockKey.getSourceType(p[1]));
                key.addProperty("index", p[2] & 0xFF);
                if (p[0] == 3 && (p[2] & 0xFF) == 0xFF) {
                    for (int i = keys.size() - 1; i >= 0; i--)
                        if (num(keys.get(i).getAsJsonObject(), "type") == num(key, "type")) keys.remove(i);
                    return;
                }
                removeKey(keys, key);
                if (p[0] != 1) return;
                key.addProperty("value", "");
                key.addProperty("scheduleid", -1);
                key.addProperty("scheduletype", 1);
                key.add("week", GSON.toJsonTree(Schedule.getWeekdays((byte) 0)));
                key.addProperty("start", "");
                key.addProperty("end", "");
                keys.add(key);
                return;
            case 0x0B: // weekly [sid, wire type, index, mask, sh, sm, eh, em]
            case 0x0E: { // period [sid, index, wire type, start, end]
                boolean weekly = frame[3] == 0x0B;
                key.addProperty("type", KdsLockKey.getSourceType(p[weekly ? 1 : 2]));
                key.addProperty("index", p[weekly ? 2 : 1] & 0xFF);
                JsonObject k = removeKey(keys, key);
                if (k == null) return;
                k.addProperty("scheduleid", p[0]);
                k.addProperty("scheduletype", weekly ? 2 : 3);
                k.add("week", GSON.toJsonTree(Schedule.getWeekdays(weekly ? p[3] : 0)));
                k.addProperty("start", weekly ? String.format("%02d:%02d", p[4], p[5]) : "" + LockFrameUtils.readTimestamp(p, 3));
                k.addProperty("end", weekly ? String.format("%02d:%02d", p[6], p[7]) : "" + LockFrameUtils.readTimestamp(p, 7));
                keys.add(k);
                return;
            }
            case 0x0D: // delete a weekly / period schedule [sid, wire type]
            case 0x10:
                for (JsonElement e : keys) {
                    JsonObject k = e.getAsJsonObject();
                    if (num(k, "scheduleid") == p[0] && num(k, "type") == KdsLockKey.getSourceType(p[1])) {
                        k.addProperty("scheduleid", -1);
                        k.addProperty("scheduletype", 1);
                    }
                }
        }
    }

    /** A provisioned bridge reports to the cloud with the bind token it was given; check-bind then tells the app. */
    public synchronized JsonObject registerBridge(String token, String deviceId, JsonObject info) {
        JsonObject t = bindTokens.get(token);
        if (t == null || num(t, "expires") < now()) throw new Refusal(1004, "Bind token is invalid or expired");
        JsonObject d = find(deviceId);
        if (d == null) {
            d = new JsonObject();
            d.addProperty("deviceId", deviceId);
            d.addProperty("deviceType", 8);
            d.addProperty("owner", "");
            d.addProperty("aliasName", deviceId);
            d.addProperty("mac", str(info, "mac"));
            d.addProperty("deviceMode", str(info, "deviceMode"));
            d.addProperty("vendorCode", "");
            d.addProperty("master", "");
            d.add("slaves", new JsonArray());
            JsonObject g = new JsonObject();
            g.add("capability", JsonParser.parseString("{\"timeZoneVersion\":1,\"newtz\":0,\"supportSubDevTypes\":\"2\"}"));
            d.add("gateway", g);
            devices().add(d);
        }
        String owner = str(d, "owner");
        if (!owner.isEmpty() && !owner.equals(str(t, "user"))) {
            t.addProperty("retCode", 7);
        } else {
            d.addProperty("owner", str(t, "user"));
            d.addProperty("conTs", now());
            d.addProperty("onlineStatus", 2);
            t.addProperty("retCode", 0);
        }
        t.addProperty("deviceId", deviceId);
        return pick(t, "deviceId", "retCode");
    }

    // ----------------------------------------------------------------------

    JsonObject signin(JsonObject ally, String username) {
        JsonObject life = obj(data, "tokens");
        Session s = new Session();
        s.ally = ally;
        s.username = username;
        s.signToken = random();
        s.accessExpires = now() + num(life, "accessExpiresIn");
        s.refreshExpires = now() + num(life, "refreshExpiresIn");
        String access = random(), refresh = random();
        sessions.put(access, s);
        refreshes.put(refresh, s);
        JsonObject r = new JsonObject();
        r.addProperty("accessToken", access);
        r.addProperty("refreshToken", refresh);
        r.addProperty("signToken", s.signToken);
        r.addProperty("scope", "all");
        r.addProperty("tokenType", "Bearer");
        r.add("accessExpiresIn", life.get("accessExpiresIn"));
        r.add("refreshExpiresIn", life.get("refreshExpiresIn"));
        JsonObject who = pick(ally, "allyName", "allyCode");
        who.addProperty("username", username);
        JsonObject ident = new JsonObject();
        ident.add("allies", single(who));
        r.add("ident", ident);
        return r;
    }

    /** X-UAC-Signature: UAC1-HMAC-SHA256;ts;base64url(HMAC(key, "HMAC-SHA256\n"+ts+"\n"+hex(sha256("POST\n"+path+"\n"+hex(sha256(body))+"\n")))). */
    static boolean signed(HttpExchange ex, String path, byte[] body, String key) {
        String[] h = String.valueOf(ex.getRequestHeaders().getFirst("X-UAC-Signature")).split(";");
        if (h.length != 3 || !h[0].equals("UAC1-HMAC-SHA256") || key.isEmpty()) return false;
        try {
            String canonical = "POST\n" + path + "\n" + sha256Hex(body) + "\n";
            String toSign = "HMAC-SHA256\n" + h[1] + "\n" + sha256Hex(canonical.getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), h[2].getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    static String sha256Hex(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** KdsLockBean as the cloud hands it out; passwords go out encrypted the way the library stores them. */
    JsonObject lockBean(JsonObject d, String user) {
        JsonObject l = lock(d), ext = new JsonObject();
        boolean mine = user.equals(str(d, "owner"));
        ext.add("password1", l.get("password1"));
        if (mine) {
            ext.add("systemId", l.get("systemId"));
            ext.add("password2", l.get("password2"));
        }
        obj(l, "extend").entrySet().forEach(e -> ext.add(e.getKey(), e.getValue().deepCopy()));
        if (!mine) {
            ext.remove("systemId");
            ext.remove("password2");
        }
        for (String k : new String[]{"password1", "password2"})
            if (ext.has(k)) ext.addProperty(k, LockFrameUtils.encryptString(ext.get(k).getAsString()));
        JsonObject b = new JsonObject();
        b.add("_id", l.get("_id"));
        b.add("deviceid", d.get("deviceId"));
        b.addProperty("xsn", "");
        b.add("mac", d.get("mac"));
        b.add("mode", d.get("deviceMode"));
        b.addProperty("imode", "");
        b.addProperty("umode", "");
        b.add("type", d.get("deviceType"));
        b.add("vendor", d.get("vendorCode"));
        b.addProperty("createAt", "");
        b.addProperty("updateAt", "");
        b.add("subs", new JsonArray());
        b.add("extend", ext);
        b.add("ability", l.get("ability").deepCopy());
        return b;
    }

    void unbind(JsonObject d) {
        d.addProperty("owner", "");
        if (d.has("gateway"))
            for (JsonElement id : d.getAsJsonArray("slaves").deepCopy()) detach(d, find(id.getAsString()));
        JsonObject m = find(str(d, "master"));
        if (m != null) detach(m, d);
    }

    void attach(JsonObject g, JsonObject lock) {
        JsonObject old = find(str(lock, "master"));
        if (old != null) detach(old, lock);
        lock.addProperty("master", str(g, "deviceId"));
        g.getAsJsonArray("slaves").add(str(lock, "deviceId"));
    }

    void detach(JsonObject g, JsonObject lock) {
        if (lock == null) return;
        g.getAsJsonArray("slaves").remove(new JsonPrimitive(str(lock, "deviceId")));
        if (str(g, "deviceId").equals(str(lock, "master"))) lock.addProperty("master", "");
    }

    static JsonObject removeKey(JsonArray keys, JsonObject key) {
        for (int i = 0; i < keys.size(); i++) {
            JsonObject k = keys.get(i).getAsJsonObject();
            if (num(k, "type") == num(key, "type") && num(k, "index") == num(key, "index"))
                return keys.remove(i).getAsJsonObject();
        }
        return null;
    }

    JsonObject ally(String accessKeyID) {
        for (JsonElement a : data.getAsJsonArray("allies"))
            if (str(a.getAsJsonObject(), "accessKeyID").equals(accessKeyID)) return a.getAsJsonObject();
        return null;
    }

    JsonArray devices() {
        return data.getAsJsonArray("devices");
    }

    /** By deviceId or, for locks, the cloud's _id (did). */
    JsonObject find(String id) {
        if (id == null || id.isEmpty()) return null;
        for (JsonElement e : devices()) {
            JsonObject d = e.getAsJsonObject();
            if (id.equals(str(d, "deviceId")) || (d.has("lock") && id.equals(str(lock(d), "_id")))) return d;
        }
        return null;
    }

    JsonObject byMac(String mac) {
        for (JsonElement e : devices())
            if (!mac.isEmpty() && str(e.getAsJsonObject(), "mac").equalsIgnoreCase(mac)) return e.getAsJsonObject();
        return null;
    }

    JsonObject mine(String id, String user) {
        JsonObject d = find(id);
        if (d == null || !user.equals(str(d, "owner"))) throw new Refusal(2001, "Device not found in this account: " + id);
        return d;
    }

    JsonObject gateway(String id, String user) {
        JsonObject d = mine(id, user);
        if (!d.has("gateway")) throw new Refusal(2001, "Not a bridge: " + id);
        return d;
    }

    JsonObject lockOf(JsonObject in) {
        JsonObject d = find(str(in, "deviceid"));
        d = d != null ? d : find(str(in, "did"));
        return d != null && d.has("lock") ? d : null;
    }

    JsonObject ownedLock(JsonObject in, String user) {
        JsonObject d = lockOf(in);
        if (d == null || !user.equals(str(d, "owner"))) throw new Refusal(2001, "Device not found in this account");
        return d;
    }

    static JsonObject lock(JsonObject d) {
        return obj(d, "lock");
    }

    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) if (o.has(k)) r.add(k, o.get(k).deepCopy());
        return r;
    }

    static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static long num(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsLong() : 0;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String random() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
