/*
 * Holds the process-wide SDK state and runs the startup chain. InitThread calls startInit on its
 * own thread, which records device details, builds the shared HTTP client, stores the security id
 * and key, and posts to /v1/sdk-init. SdkInitCallback then requests /v1/app-startup, and
 * AppStartupCallback calls onInitSuccess; a failure along the way goes to onInitFailed. Both
 * outcomes reach the caller through tasks posted with delay 1000, which interrupt the init thread,
 * clear it and drop the callback so it fires at most once. The token getters reload the account
 * and decrypt its stored values with the saved salt.
 */
package com.elrifen.library.context;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.elrifen.library.AlfredLibrary;
import com.elrifen.library.R;
import com.elrifen.library.account.AccountManager;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.core.model.LocalInfo;
import com.elrifen.library.core.net.okgo.cache.CacheMode;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.database.DatabaseManager;
import com.elrifen.library.device.DeviceCache;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.SdkInitCallbackAdapter;
import com.elrifen.library.device2.SdkInitCallbackWrapper;
import com.elrifen.library.device2.SdkUrlConfig;
import com.elrifen.library.api.SignatureInterceptor;
import com.elrifen.library.api.TokenRefreshInterceptor;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.log2.LogReadThreadStarter;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.crypto.TokenCrypto;
import com.elrifen.library.http.HttpClientConfig;
import com.elrifen.library.cookiejar.CookieJarImpl;
import com.elrifen.library.cookiestore.PersistentCookieStore;
import com.elrifen.library.holder.UrlProvider;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class AlfredInitializer extends BaseComponent {
    /**
     * Volatile so the double-checked locking in getInstance does not hand another thread a
     * reference to a partly built instance.
     */
    public volatile static AlfredInitializer instance;

    public static AlfredInitializer getInstance() {
        // The outer check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AlfredInitializer.class) {
                if (instance == null) instance = new AlfredInitializer();
            }
        }
        return instance;
    }

    // ----------------------------------------------------------------------

    public Context context;
    /**
     * Receives the init outcome; finishTask and failTask each set it to null after use, so a
     * second posted outcome finds null and reports nothing.
     */
    public AlfredLibrary.ICallback callback;
    /**
     * Left null when no adapter can be found; startInit only logs that case and carries on.
     */
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;

    // ----------------------------------------------------------------------

    public Context getContext() {
        return context;
    }

    public InitThread initThread;

    /**
     * Runs startInit off the caller's thread so the device, database and network setup does not
     * block it; the network reply then arrives through the callbacks.
     */
    public class InitThread extends Thread {

        public String securityId;
        public String securityKey;

        public InitThread(String securityId, String securityKey) {
            this.securityId = securityId;
            this.securityKey = securityKey;
        }

        @Override
        public void run() {
            // An exception from startInit is reported through onFailed as INTERNAL_ERROR.
            try {
                startInit(AlfredInitializer.this, securityId, securityKey);

            } catch (Exception e) {
                onInitFailed(AlfredInitializer.this, AlfredError.INTERNAL_ERROR, e.toString());
            }
        }
    }

    /**
     * failTask is one shared instance, so its args hold this call's error and message, and a
     * second failure before the task runs overwrites them; the report is posted with delay 1000.
     */
    public static void onInitFailed(AlfredInitializer initializer, final AlfredError error, final String msg) {
        initializer.trace("## onInitFailed(%s, \"%s\") ##", error, msg);
        initializer.failTask.args = new Object[]{error, msg};
        initializer.postTask(1000, initializer.failTask);
    }

    /**
     * Last step of a successful init, reached from AppStartupCallback; posts finishTask with delay
     * 1000, and since the comparison of two equal literals always holds, it also schedules the log
     * read thread with delay 5000.
     */
    public final void onInitSuccess() {
        trace("## onInitSuccess ##");
        postTask(1000, finishTask);
        /*
        打包 pack 版时延时读取日志
         */
        if (TextUtils.equals("pack", "pack"))
            postTask(5000, () -> LogReadThreadStarter.startReadThread());
    }

    public Runnable finishTask = new Runnable() {

        @Override
        public void run() {
            // The init thread can still be alive if this task runs before run() has returned, so
            // it is interrupted before the reference is dropped.
            if (initThread != null && initThread.isAlive())
                initThread.interrupt();

            initThread = null;

            if (callback != null) callback.onSuccess();

            // Cleared so that a repeated post of this task or of failTask cannot notify the caller
            // twice.
            callback = null;
        }
    };


    public VarargsTask<Object> failTask = new VarargsTask<Object>() {

        @Override
        public void execute(Object... params) {
            if (initThread != null && initThread.isAlive())
                initThread.interrupt();

            initThread = null;

            if (callback != null)
                callback.onFailed((AlfredError) params[0], (String) params[1]);

            callback = null;
            // Cleared so the next failure starts from fresh args.
            args = null;
        }
    };

    // ----------------------------------------------------------------------

    public AccountManager accountStore = AccountManager.getInstance();

    public LocalInfo localInfo;

    public LocalInfo getLocalInfo() {
        return localInfo;
    }

    /**
     * True only when a decryptable access token exists and more than 1800 s remain before its
     * expiry, stored in epoch seconds. Example: expiry = now + 3600 gives 3600 > 1800, valid;
     * expiry = now + 1200 gives 1200, not valid. An empty token, an empty salt or an empty decrypt
     * result returns false.
     */
    public boolean isTokenValid() {
        accountStore.loadAccount();
        String accessToken = accountStore.account.getAccessToken();
        String salt = accountStore.account.getSalt();
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(salt)) {
            String token = TokenCrypto.decrypt(accessToken, salt);
            if (!TextUtils.isEmpty(token)) {
                long expires = accountStore.account.getAccessExpiresIn();
                long currentTime = System.currentTimeMillis();
                accountStore.debug("Access token: \"%s\"", "******");
                // The expiry is in seconds, so it is multiplied by 1000 to match the millisecond
                // current time before formatting.
                accountStore.debug("Expires time: %s", ByteCodec.formatTime(1000 * expires, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
                accountStore.debug("Current time: %s", ByteCodec.formatTime(currentTime, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
                if (expires - currentTime / 1000 > 30 * 60)
                    return true;
            }
        }
        return false;
    }

    /**
     * Reloads the account on each call so a token saved by SigninCallback is seen; returns null
     * when either the token or the salt is empty.
     */
    public String getAccessToken() {
        accountStore.loadAccount();
        String accessToken = accountStore.account.getAccessToken();
        String salt = accountStore.account.getSalt();
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(salt)) {
            return TokenCrypto.decrypt(accessToken, salt);
        }
        return null;
    }

    /**
     * Decrypts the guest key saved by SdkInitCallback with the same salt; returns null when the
     * key is empty, as it is between startInit clearing it and the sdk-init reply.
     */
    public String getGuestToken() {
        accountStore.loadAccount();
        String accessToken = accountStore.account.getGuestKey();
        String salt = accountStore.account.getSalt();
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(salt)) {
            return TokenCrypto.decrypt(accessToken, salt);
        }
        return null;
    }

    public AccountInfo getAccountInfo() {
        accountStore.loadAccount();
        return accountStore.account;
    }

    /**
     * context must be set before this runs: it is dereferenced for the locale, Bluetooth and
     * cookie store, and cast to Application for the HTTP config.
     */
    public static void startInit(AlfredInitializer initializer, String securityId, String securityKey) {
        initializer.trace("## onInitStart ##");

        if (initializer.localInfo == null) initializer.localInfo = new LocalInfo();

        // The device id is kept encrypted under a fixed key so later runs reuse it; a missing or
        // "unknown" value is replaced by a random UUID and saved.
        initializer.localInfo.deviceId = ByteCodec.getDecrypted("security-data-1");
        if (TextUtils.isEmpty(initializer.localInfo.deviceId) || initializer.localInfo.deviceId.equalsIgnoreCase("unknown")) {
            initializer.localInfo.deviceId = java.util.UUID.randomUUID().toString();
            ByteCodec.putEncrypted("security-data-1", initializer.localInfo.deviceId);
        }

        initializer.localInfo.deviceName = android.os.Build.MODEL;

        // Integer division of the raw offset in milliseconds, ignoring daylight saving: UTC+8
        // gives 28800000 / 100000 = 288, and UTC+5:30 gives 19800000 / 100000 = 198.
        initializer.localInfo.timeZone = TimeZone.getDefault().getRawOffset() / 100000;

        initializer.trace("## Device ID          : %s", initializer.localInfo.deviceId);
        initializer.trace("## Device Brand       : %s", android.os.Build.BRAND);
        initializer.trace("## Device Model       : %s", initializer.localInfo.deviceName);
        initializer.trace("## TimeZone offset    : %d", initializer.localInfo.timeZone);

        // Configuration.locale is deprecated from API 24, where the first entry of the locale list
        // is taken instead.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            //noinspection deprecation
            initializer.localInfo.locale = initializer.context.getResources().getConfiguration().locale;
        } else {
            initializer.localInfo.locale = initializer.context.getResources().getConfiguration().getLocales().get(0);
        }

        initializer.trace("## getDisplayName     : %s", initializer.localInfo.locale.getDisplayName());
        initializer.trace("## getLanguage        : %s", initializer.localInfo.locale.getLanguage());
        initializer.trace("## getCountry         : %s", initializer.localInfo.locale.getCountry());
        initializer.trace("## getDisplayLanguage : %s", initializer.localInfo.locale.getDisplayLanguage());
        initializer.trace("## getDisplayCountry  : %s", initializer.localInfo.locale.getDisplayCountry());


        // 检测蓝牙模块
        initializer.bluetoothAdapter = null;
        // The Bluetooth and database checks only log errors; init goes on without an adapter or
        // DAO.
        initializer.bluetoothManager = (BluetoothManager) initializer.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == initializer.bluetoothManager)
            initializer.error("!!!!!!!!!!!!!! BluetoothManager get error !!!!!!!!!!!!!! ");
        else {
            // If the manager gives no adapter, the static default adapter is tried as a fallback.
            initializer.bluetoothAdapter = initializer.bluetoothManager.getAdapter();
            if (null == initializer.bluetoothAdapter)
                initializer.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (null == initializer.bluetoothAdapter)
            initializer.error("!!!!!!!!!!!!!! mBluetoothAdapter get error !!!!!!!!!!!!!! ");

        // 检测数据库连接
        if (null == DatabaseManager.getInstance().getSession(initializer.context.getApplicationContext()).getTimeZoneInfoDBDao()) {
            initializer.error("!!!!!!!!!!!!!! Database init error !!!!!!!!!!!!!! ");
        }

        // 初始化网络请求
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp runs application interceptors in the order they are added, so
        // TokenRefreshInterceptor sees each request before SignatureInterceptor.
        builder.addInterceptor(new TokenRefreshInterceptor());
        builder.addInterceptor(new SignatureInterceptor());

        // 全局的读取超时时间
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        // 全局的写入超时时间
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        // 全局的连接超时时间
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        // 使用sp保持cookie，如果cookie不过期，则一直有效
        builder.cookieJar(new CookieJarImpl(new PersistentCookieStore(initializer.context)));

        HttpClientConfig httpConfig = HttpClientConfig.Holder.instance;
        // The cast throws ClassCastException unless context is the Application object itself.
        httpConfig.application = (Application) initializer.context;
        OkHttpClient okHttpClient = builder.build();
        ByteCodec.checkNotNull(okHttpClient, "okHttpClient == null");
        httpConfig.okHttpClient = okHttpClient;
        httpConfig.cacheMode = CacheMode.NO_CACHE;
        httpConfig.cacheTime = -1L;
        httpConfig.retryCount = 1;

        // 设置设备数据代理
        DeviceStoreProxy.getInstance().delegate = DeviceCache.getInstance();

        // Stores the caller's credentials and clears vender and guest key so values from an
        // earlier init are not kept; SdkInitCallback fills both from the sdk-init reply.
        initializer.accountStore.loadAccount();
        initializer.accountStore.account.setSecurityID(securityId);
        initializer.accountStore.account.setSecurityKey(securityKey);
        initializer.accountStore.account.setVender("");
        initializer.accountStore.account.setGuestKey("");


        initializer.accountStore.saveAccount();


        SdkInitCallback callback = new SdkInitCallback(initializer);
        // ByteCodec.init runs only when appStartupApi is unset; sdkUrlConfig is read right after
        // and cast to SdkUrlConfig, so it must be of that type once init has run.
        if (ByteCodec.appStartupApi == null) {
            ByteCodec.init();
        }
        UrlProvider urlProvider = ByteCodec.sdkUrlConfig;
        // The adapter hands the sdk-init result to SdkInitCallback, which continues the chain to
        // app-startup.
        SdkInitCallbackAdapter adapter = new SdkInitCallbackAdapter(callback);

        SdkUrlConfig sdkUrlConfig = (SdkUrlConfig) urlProvider;

        JSONObject jsonBody = new JSONObject();
        try {
            // The body carries the caller's id and key and the persisted device id as agentToken;
            // packageId is sent empty when no context is set.
            jsonBody.put("osName", "Android");
            jsonBody.put("version", ByteCodec.getString(R.string.alfred_lib_version));
            jsonBody.put("agentName", AlfredInitializer.getInstance().getLocalInfo().deviceName);
            jsonBody.put("agentToken", AlfredInitializer.getInstance().getLocalInfo().deviceId);
            jsonBody.put("accessKeyID", securityId);
            jsonBody.put("secretAccessKey", securityKey);

            Context context;
            if ((context = AlfredInitializer.getInstance().getContext()) == null)
                jsonBody.put("packageId", "");
            else
                jsonBody.put("packageId", context.getApplicationContext().getPackageName());

        } catch (JSONException e) {
            //无需理会
        }

        String url = sdkUrlConfig.getUrl() + "/v1/sdk-init";

        // The params come from sdkUrlConfig.buildParams over the JSON body, and the reply passes
        // through SdkInitCallbackWrapper to the adapter.
        new PostRequest<>(url).tag(sdkUrlConfig).upJson(sdkUrlConfig.buildParams(jsonBody))
                .execute(new SdkInitCallbackWrapper(sdkUrlConfig, adapter));
    }
}
