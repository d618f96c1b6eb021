// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

/**
 * Unlike React Native's class, subclasses get no getReactApplicationContext accessor.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    public Map<String, Object> getConstants() {
        return null;
    }

    // Null until the host resumes an activity (ReactContext.onHostResume).
    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
