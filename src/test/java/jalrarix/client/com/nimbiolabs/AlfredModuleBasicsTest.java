/*
 * Builds the module the way a host app would, through AlfredPackage, and calls its methods by name
 * with JSON-array argument text through HostRunner. The checks cover the module name and a
 * constant, the listener methods, the write-settings check against a denied app op, and the
 * permissions menu with and without a current activity.
 */
package jalrarix.client.com.nimbiolabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The module's basic methods, called through AlfredPackage and the host runner's bridge-like dispatch. */
@RunWith(RobolectricTestRunner.class)
public class AlfredModuleBasicsTest {
    private ReactApplicationContext context;
    private NativeModule module;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = new AlfredPackage().createNativeModules(context).get(0);
    }

    @Test
    public void bridgeReachesNameConstantsListenersAndWritePermission() {
        assertEquals("AlfredModule", HostRunner.invoke(module, "getName", "[]"));
        assertEquals("Test Constant 1", ((Map<?, ?>) HostRunner.invoke(module, "getConstants", "[]")).get("TEST_CONSTANT_ONE"));
        // Both listener methods take their argument and give back nothing.
        assertNull(HostRunner.invoke(module, "addListener", "[\"onResponseBridgeWifiList\"]"));
        assertNull(HostRunner.invoke(module, "removeListeners", "[1]"));
        // the answer is the system's: here the app's write-settings op is denied
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // MODE_ERRORED for this uid and package makes the system answer no.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(false, HostRunner.invoke(module, "checkSystemWritePermission", "[]"));
    }

    @Test
    public void permissionsMenuWithoutCurrentActivityFails() {
        // With no current activity the call throws, and HostRunner.invoke hands the exception back
        // as its result.
        assertTrue(HostRunner.invoke(module, "openAndroidPermissionsMenu", "[]") instanceof NullPointerException);
    }

    @Test
    public void permissionsMenuOpensWriteSettingsOfThisApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host with this activity makes it the context's current activity.
        context.onHostResume(activity);

        assertNull(HostRunner.invoke(module, "openAndroidPermissionsMenu", "[]"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        // Only the FLAG_ACTIVITY_NEW_TASK bit is checked; other flags may be set too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
