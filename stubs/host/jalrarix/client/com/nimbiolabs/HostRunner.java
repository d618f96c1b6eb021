// Stand-in for React Native's host: runs AlfredModule's @ReactMethods from a calls file under Robolectric (not a test).
package jalrarix.client.com.nimbiolabs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.elrifen.library.pairing.PairingSession;
import com.elrifen.library.socket.UdpSocketBase;
import com.elrifen.standin.bridge.StandInBridge;
import com.elrifen.standin.cloud.CloudStandIn;
import com.elrifen.standin.cloud.NtpStandIn;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.AlfredNetManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each line of the file named by the system property "calls" is "methodName [json arguments]" or "wait ms";
 * empty lines and lines starting with # are skipped. The Promise argument is added here, as RN's bridge does.
 * "methodName&" does not wait for the answer; "AlfredLibrary.showVersion", "INetPost.fetchLockRecords" call the library.
 * An activity started by a call prints as "started action data".
 * Start: mvn -q test -Dtest=HostRunner -Dcalls=/path/calls.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    private static final long STEP_MS = 50;
    /** Longer than the slowest call that answers: pairing a lock takes about 16 s. */
    private static final long TIME_LIMIT_MS = 60000;
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private static boolean noWait;
    private static CloudStandIn cloud;

    @Test
    public void run() throws Exception {
        startStandIns();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("event " + name + " " + gson.toJson(data)));
        // React Native calls a module while its app's activity is resumed: that is the module's current activity
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        NativeModule module = new AlfredPackage().createNativeModules(context).get(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) continue;
            if (call[0].equals("wait")) {
                idle(Long.parseLong(call[1].trim()));
            } else {
                // "name& [args]" does not wait: its answer prints when it comes, while the next lines run
                noWait = call[0].endsWith("&");
                invoke(module, call[0].replace("&", ""), call.length > 1 ? guestCodes(call[1]) : "[]");
            }
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                System.out.println("started " + started.getAction() + " " + started.getDataString());
        }
    }

    /** Starts the stand-ins (cloud, lock, bridge) and points the code's settings at them. */
    private void startStandIns() throws Exception {
        cloud = CloudStandIn.start(18080);
        ByteCodec.ntpHost = "127.0.0.1";
        ByteCodec.ntpPort = new NtpStandIn(0).port();
        com.elrifen.standin.lock.StandInLocks.install();
        StandInBridge bridge = new StandInBridge(System.getProperty("bridge.tempId", "B1"), "ELRG000000002").start();
        bridge.showAccessPoint(RuntimeEnvironment.getApplication());
        PairingSession.apHost = bridge.host();
        PairingSession.apSshPort = bridge.sshPort();
        PairingSession.apPort = bridge.port();
        UdpSocketBase.localPort = 0;
        validatedNetwork();
    }

    /** "guest-code:LOCK:SECONDS" in a call's arguments becomes a guest code the cloud issues for LOCK, expiring SECONDS from now. */
    private static String guestCodes(String args) throws Exception {
        Matcher m = Pattern.compile("guest-code:(\\w+):(-?\\d+)").matcher(args);
        return m.find() ? guestCodes(args.replace(m.group(), cloud.guestCode(m.group(1), System.currentTimeMillis() + 1000 * Long.parseLong(m.group(2))))) : args;
    }

    /** This machine has internet (the cloud stand-in), so the log upload thread does not wait for a network. */
    static void validatedNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Calls one method as RN's bridge does, prints its answer and returns it: the value resolved last or returned, or what it threw. */
    static Object invoke(NativeModule module, String name, String json) {
        AtomicReference<Object> answer = new AtomicReference<>();
        try {
            Method method = null;
            // a library method: "AlfredLibrary.showVersion" (static), "INetPost.fetchLockRecords" (on AlfredNetManager.post())
            Object target = !name.contains(".") ? module : name.startsWith("INetPost.") ? AlfredNetManager.post()
                    : Class.forName("com.elrifen.library." + name.substring(0, name.indexOf('.')));
            for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
                if (name.endsWith("." + m.getName()) || m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class)) method = m;
            }
            // getName and getConstants are read by the bridge itself, not through @ReactMethod
            if (method == null && (name.equals("getName") || name.equals("getConstants"))) method = module.getClass().getMethod(name);
            if (method == null) throw new NoSuchMethodException(name);
            method.setAccessible(true);
            JsonArray args = JsonParser.parseString(json).getAsJsonArray();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            AtomicBoolean answered = null;
            for (int i = 0, arg = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    AtomicBoolean done = answered = new AtomicBoolean();
                    // Every call prints and replaces the answer, whereas a React Native promise
                    // settles only once.
                    values[i] = (Promise) value -> {
                        done.set(true);
                        answer.set(value);
                        System.out.println(name + " -> " + gson.toJson(value));
                    };
                } else if (types[i].isInterface() && arg >= args.size()) {
                    // a library callback: each call to it is an answer
                    AtomicBoolean done = answered = new AtomicBoolean();
                    values[i] = Proxy.newProxyInstance(types[i].getClassLoader(), new Class<?>[]{types[i]}, (proxy, m, a) -> {
                        done.set(true);
                        answer.set(a);
                        System.out.println(name + " -> " + m.getName() + " " + gson.toJson(a));
                        return null;
                    });
                } else if (arg < args.size()) {
                    // A missing JSON argument leaves null here, whereas React Native's bridge
                    // rejects a call whose argument count differs.
                    values[i] = gson.fromJson(args.get(arg++), types[i]);
                }
            }
            // Runs on this thread, whereas React Native runs @ReactMethods on its own native
            // modules thread.
            Object result = method.invoke(target instanceof Class ? null : target, values);
            if (answered == null) {
                System.out.println(name + " -> " + gson.toJson(result));
                return result;
            }
            // React Native leaves an unanswered promise pending. This stops waiting after
            // TIME_LIMIT_MS.
            for (long waited = 0; !answered.get() && !noWait && waited < TIME_LIMIT_MS; waited += STEP_MS) idle(STEP_MS);
            if (!answered.get() && !noWait) System.out.println(name + " -> (no answer)");
            return answer.get();
        } catch (InvocationTargetException e) {
            System.out.println(name + " -> error " + e.getCause());
            return e.getCause();
        } catch (Throwable e) {
            System.out.println(name + " -> error " + e);
            return e;
        }
    }

    /** Lets fake (looper) time and real time (sockets, HTTP threads) pass together. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
    }
}
