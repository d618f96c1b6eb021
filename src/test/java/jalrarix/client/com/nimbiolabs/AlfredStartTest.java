package jalrarix.client.com.nimbiolabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.elrifen.library.AlfredLibrary;
import com.elrifen.library.R;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.net.model.RefreshTokenBean;
import com.elrifen.library.crypto.TokenCrypto;
import com.elrifen.library.device.DeviceCache;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.model.AlfredError;
import com.elrifen.standin.cloud.CloudStandIn;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** initAlfred, registerAlfred and showVersion through AlfredPackage, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class AlfredStartTest {
    private static final String INIT = "[\"ally-key-0001\", \"ally-secret-0001\"]";
    private static final String REGISTER = "[\"demo-ally\", \"alice-token-0001\"]";
    private CloudStandIn cloud;
    private NativeModule module;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(18080);
        module = new AlfredPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private String call(String method, String args) {
        return new Gson().toJson(HostRunner.invoke(module, method, args));
    }

    @Test
    public void initRegisterAndVersion() {
        assertEquals("{\"success\":true}", call("initAlfred", INIT));
        // Emptying the cache between the two calls means the three locks counted below can only
        // come from register's load.
        DeviceCache.getInstance().clear();
        assertEquals("{\"success\":true}", call("registerAlfred", REGISTER));
        // the device-list load register starts is signed with the stored (boxed) tokens opened again
        assertEquals(3, DeviceStoreProxy.getInstance().delegate.getDevices().getLocks().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alfred_lib_version), AlfredLibrary.showVersion());
    }

    @Test
    public void wrongAllyKeyFailsWithTheCloudsMessage() {
        // The error name is followed by the cloud's own message.
        assertEquals("{\"success\":false,\"error\":\"INTERNAL_ERROR : Invalid secret access key or signature\"}",
                call("initAlfred", "[\"ally-key-0001\", \"wrong-secret\"]"));
    }

    @Test
    public void refreshAnswerWithoutAStatusIsAFailure() {
        // A code and a message without a status field still don't make a success.
        assertFalse(new Gson().fromJson("{\"code\":\"1010\",\"message\":\"Refresh token is invalid or expired\"}",
                RefreshTokenBean.class).isSuccess());
    }

    @Test
    public void aFailureOnTheInitThreadIsReportedToOnFailed() throws Exception {
        // a context whose application context is not the Application: the HTTP client set-up's cast fails
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() { return this; }
        };
        // Filled on the thread that reports the result, then waited for by the test.
        AtomicReference<Object> answer = new AtomicReference<>();
        AlfredLibrary.init(context, "ally-key-0001", "ally-secret-0001", new AlfredLibrary.ICallback() {
            public void onSuccess() { answer.set("success"); }
            // The text is the error name, a space and the message, and the assertion below expects
            // the message to start with the exception's class name.
            public void onFailed(AlfredError error, String message) { answer.set(error + " " + message); }
        });
        assertTrue(String.valueOf(LockAnswers.await(answer)).startsWith("INTERNAL_ERROR java.lang.ClassCastException"));
    }

    @Test
    public void tokenWithUnder30MinutesLeftIsRefreshedBeforeTheRequest() {
        call("initAlfred", INIT);
        call("registerAlfred", REGISTER);
        AccountInfo account = AlfredInitializer.getInstance().getAccountInfo();
        // a token the cloud does not know: the request goes through only with the refreshed one
        account.setAccessToken(TokenCrypto.encrypt("stale-token", account.getSalt()));
        // The stale token above is boxed under the account's salt like the stored ones; the expiry
        // is in seconds since the epoch, 29 minutes ahead, under the 30 minutes at which a refresh
        // is due.
        account.setAccessExpiresIn(System.currentTimeMillis() / 1000 + 29 * 60);

        assertTrue(call("fetchLocksFromAccount", "[]").endsWith("\"success\":true}"));
        assertNotEquals("stale-token", AlfredInitializer.getInstance().getAccessToken());
        // The refreshed expiry lies more than an hour ahead, well past the 30-minute mark.
        assertTrue(account.getAccessExpiresIn() > System.currentTimeMillis() / 1000 + 60 * 60);
    }
}
