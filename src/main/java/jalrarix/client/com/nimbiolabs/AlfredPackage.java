/*
 * Gives React Native one AlfredModule bound to the requesting context, and no view managers.
 */
package jalrarix.client.com.nimbiolabs;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers AlfredModule with React Native; the host app adds it to its package list.
 */
public class AlfredPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module is built on each call and returned in an immutable one-element list.
        return Collections.<NativeModule>singletonList(new AlfredModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
