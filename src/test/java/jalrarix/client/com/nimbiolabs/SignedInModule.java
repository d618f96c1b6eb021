package jalrarix.client.com.nimbiolabs;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

/** The module as a React Native app builds it, after initAlfred and registerAlfred (alice) against the stand-in cloud. */
final class SignedInModule {

    static NativeModule create(ReactApplicationContext context) {
        // The test takes the first module in the package's list.
        NativeModule module = new AlfredPackage().createNativeModules(context).get(0);
        // initAlfred runs before registerAlfred, which signs in "alice".
        HostRunner.invoke(module, "initAlfred", "[\"ally-key-0001\", \"ally-secret-0001\"]");
        HostRunner.invoke(module, "registerAlfred", "[\"demo-ally\", \"alice-token-0001\"]");
        return module;
    }
}
