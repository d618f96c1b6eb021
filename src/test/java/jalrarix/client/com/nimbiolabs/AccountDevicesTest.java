package jalrarix.client.com.nimbiolabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrifen.library.core.model.DeviceRecord;
import com.elrifen.library.http.HttpClientConfig;
import com.elrifen.standin.cloud.CloudStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's devices (fetch, details, removal, cloud records) through AlfredPackage, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class AccountDevicesTest {
    /**
     * Written by the interceptor on OkHttp threads while the test thread reads it, hence a
     * concurrent list.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private CloudStandIn cloud;
    private NativeModule module;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        module = SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        HttpClientConfig http = HttpClientConfig.Holder.instance;
        // newBuilder keeps everything of the client already in the shared config and only adds the
        // recorder.
        http.okHttpClient = http.okHttpClient.newBuilder()
                .addInterceptor(chain -> {
                    sent.add(chain.request().url().encodedPath());
                    return chain.proceed(chain.request());
                }).build();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private String call(String method, String args) {
        return new Gson().toJson(HostRunner.invoke(module, method, args));
    }

    /** The paths sent from now on, once count of them went out (the last one of an unbind is not waited for). */
    private List<String> sent(int count) throws InterruptedException {
        // Waits at most 100 rounds of 20 ms, two seconds, then returns the live list as it is, so
        // a list with too few paths fails the equality check instead of hanging the test.
        for (int i = 0; i < 100 && sent.size() < count; i++) Thread.sleep(20);
        return sent;
    }

    @Test
    public void fetchDetailsRemoveAndRecords() {
        // The patterns pin the order in which the ids are listed, and that success ends the
        // object.
        assertTrue(call("fetchLocksFromAccount", "[]").matches(".*ELRL000000002.*ELRL000000001.*ELRL000000003.*\"success\":true}"));
        assertTrue(call("fetchBridgesFromAccount", "[]").matches(".*ELRG000000003.*ELRG000000001.*\"success\":true}"));
        assertTrue(call("getBridgeInfo", "[\"ELRG000000001\"]").matches("\\{\"success\":true.*\"subdevices\":\\[\"ELRL000000003\"]}}"));
        // An id the account doesn't have ends in ILLEGAL_DEVICE rather than in an exception.
        assertEquals("{\"success\":false,\"error\":\"ILLEGAL_DEVICE\"}", call("getBridgeInfo", "[\"ELRG000000009\"]"));
        assertEquals("{\"success\":true,\"msg\":\"Bridge Removed Successfully\"}", call("removeBridgeFromAccount", "[\"ELRG000000003\"]"));
        // After the removal only ELRG000000001 is left; [^{]* keeps a second device object from
        // matching.
        assertTrue(call("fetchBridgesFromAccount", "[]").matches("\\{\"dataArray\":\\[\\{\"deviceID\":\"ELRG000000001\"[^{]*}],\"success\":true}"));
        // start 1 (the first page), max 20: both records of the lock, newest first
        assertTrue(call("INetPost.fetchLockRecords", "[\"ELRL000000001\", \"5f0000000000000000000001\", 1, 20]")
                .matches("\\[\\{\"lasttime\":1700000200,\"logs\":\\[\\{[^}]*\"time\":1700000200.*\"time\":1700000100[^]]*]}]"));
    }

    @Test
    public void aDayHeaderSortsBeforeTheRecordOfItsTimeFromEitherSide() {
        // Both carry the same time; the header is built from the time alone, the record with a
        // leading 1.
        DeviceRecord header = new DeviceRecord(1700000100L), record = new DeviceRecord(1, 1700000100L);
        assertEquals(-1, header.compareTo(record));
        assertEquals(1, record.compareTo(header));
    }

    @Test
    public void locksWithAnAliasAreListedByItAheadOfThoseWithout() throws Exception {
        // The cloud is stopped and restarted on the same port with its data rewritten into a temp
        // file, and the module is made again so it signs in to the new data.
        cloud.stop();
        JsonObject data = CloudStandIn.readData(CloudStandIn.DATA);
        for (JsonElement d : data.getAsJsonArray("devices")) {
            String id = d.getAsJsonObject().get("deviceId").getAsString();
            // An empty alias on ELRL000000002 is expected to count as no alias, while
            // ELRL000000003 gets a real one and is listed first.
            if (id.equals("ELRL000000002")) d.getAsJsonObject().addProperty("aliasName", "");
            if (id.equals("ELRL000000003")) d.getAsJsonObject().addProperty("aliasName", "Attic door");
        }
        Path file = Files.createTempFile("cloud", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        cloud = CloudStandIn.start(18080, file);
        module = SignedInModule.create(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        assertTrue(call("fetchLocksFromAccount", "[]").matches(".*ELRL000000003.*ELRL000000001.*ELRL000000002.*"));
    }

    @Test
    public void removingALockWithoutConnectingToItUnbindsIt() {
        assertEquals("{\"success\":true,\"msg\":\"Ble Lock Removed Successfully\"}", call("removeBleDeviceFromAccount", "[\"ELRL000000002\"]"));
        // The cloud's record of the lock has its owner emptied.
        assertEquals("", cloud.device("ELRL000000002").get("owner").getAsString());
    }

    @Test
    public void unbindingABridgeRemovesItThenWipesIt() throws Exception {
        // Drops the paths of earlier calls so the list holds only this removal's paths.
        sent.clear();
        call("removeBridgeFromAccount", "[\"ELRG000000001\"]");
        assertEquals(List.of("/uac/v1/unbind", "/gw/v1/remove", "/sdc/v1/wipe-data"), sent(3));
        assertEquals("", cloud.device("ELRG000000001").get("owner").getAsString());
        // Unbinding the bridge also empties master on ELRL000000003, the sub-device getBridgeInfo
        // lists for it.
        assertEquals("", cloud.device("ELRL000000003").get("master").getAsString());
    }

    @Test
    public void unbindingALockTakesItOffTheLockServerAndItsBridgeThenWipesIt() throws Exception {
        sent.clear();
        assertEquals("[null]", call("INetPost.unbindDevice", "[\"ELRL000000003\", \"DOOR_LOCK\"]"));
        // Four requests in this order: the account unbind, the lock-server unbind, the bridge
        // unbind, then the wipe.
        assertEquals(List.of("/uac/v1/unbind", "/dev/v2/userdevs/unbind", "/gw/v1/unbind", "/sdc/v1/wipe-data"), sent(4));
        assertEquals("", cloud.device("ELRL000000003").get("owner").getAsString());
    }
}
