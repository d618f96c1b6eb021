/*
 * Connects a React Native app to a lock SDK on Android: each @ReactMethod either drives an SDK
 * device object (the bridge Wi-Fi binder, the BLE scanner, a lock manager, a guest lock manager or
 * a bridge manager) or calls the account service through AlfredNetManager. Promise methods report
 * back as maps carrying a boolean "success" plus "data", "dataArray", "msg" or "error"; failures
 * are resolved too, and the code never calls reject. The bridge binder has no promise: its
 * listener pushes results to JavaScript as device events through sendEvent. Calls share state
 * through fields: scanForBleDevices fills bleDevices for pairBluetoothDevice,
 * fetchBridgesFromAccount fills bridges for getBridgeSubdevices, the binder's Wi-Fi list fills
 * hotspotList for requestWifiConfig, and buildLock sets the lockManager that the lock, unlock and
 * info methods need.
 */
package jalrarix.client.com.nimbiolabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.elrifen.library.AlfredDeviceBinder;
import com.elrifen.library.AlfredDeviceManager;
import com.elrifen.library.AlfredLibrary;
import com.elrifen.library.AlfredNetManager;
import com.elrifen.library.IBridgeBinder;
import com.elrifen.library.IBridgeManager;
import com.elrifen.library.IGuestLockManager;
import com.elrifen.library.ILockBinder;
import com.elrifen.library.ILockConnecter;
import com.elrifen.library.ILockManager;
import com.elrifen.library.ILockScanner;
import com.elrifen.library.INetCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockAccessData;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.RequestCommand;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is tied to the ReactApplicationContext it is built with, and its fields carry SDK
 * objects and earlier results from one JavaScript call to the next.
 */
public class AlfredModule extends ReactContextBaseJavaModule {

    /**
     * Hotspots from the bridge's latest Wi-Fi list. onResponseWifiList and requestBridgeAccess
     * clear it, and requestWifiConfig searches it by SSID, so a config request can only name a
     * hotspot from the most recent list.
     */
    private List<AlfredHotspot> hotspotList;
    /**
     * Connection built by buildLock and replaced on each call. operateLockBluetoothLock,
     * operateLockBluetoothUnlock and getLockInfo require it; disconnectManagedBleDevice,
     * pairBluetoothDevice, removeBleDeviceFromAccount and a successful getLockInfo disconnect it.
     */
    private ILockManager lockManager;

    /**
     * Bridges cached by the last successful fetchBridgesFromAccount. getBridgeSubdevices looks
     * only here, so until a fetch succeeds it resolves with "Alfred Bridge equals null." for any
     * ID.
     */
    List<AlfredBridge> bridges;

    /**
     * Raised by addListener and lowered by removeListeners as JavaScript subscribes to and drops
     * this module's events.
     */
    private int listenerCount = 0;
    /**
     * Built once in the constructor; its listener turns binder callbacks into the bridge events
     * sent to JavaScript.
     */
    private IBridgeBinder bridgeBinder;
    /**
     * Rebuilt on each scanForBleDevices call, with a listener bound to that call's promise.
     */
    private ILockScanner scanner;
    /**
     * Devices from the most recent successful BLE scan; pairBluetoothDevice can pair only a device
     * whose deviceID appears here.
     */
    private List<AlfredBleDevice> bleDevices;
    /**
     * Rebuilt for the given bridge ID by getBridgeSubdevices, pairBridgeSubdevice and
     * unpairBridgeSubdevice.
     */
    private IBridgeManager bridgeManager;

    protected String deviceID;
    protected AlfredHotspot hotspot;
    protected String password;

    /**
     * Set by connectGuestLock and used by operateGuestLock and by the timeout task, which sets it
     * back to null when the lock has not connected in time.
     */
    private IGuestLockManager guestManager;

    /**
     * The lock reported by buildLock's onConnected; set back to null when that connection drops or
     * buildLock throws.
     */
    private AlfredLock currentAlfredLock;
    private ReactApplicationContext reactNativeApplicationContext;

    /**
     * Tag for the Log.d calls in the guest lock and registration paths.
     */
    private static String APP_TAG = "ALFRED_MODULE ";

    private int scanCounter = 0;


    /**
     * JavaScript reads this map as the module's constants; both entries are fixed strings built on
     * each call.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("TEST_CONSTANT_ONE", "Test Constant 1");
        constants.put("TEST_CONSTANT_TWO", "Test Constant 2");
        return constants;
    }


    /**
     * JavaScript finds the module in NativeModules under this exact name, so renaming it breaks
     * every caller.
     */
    @Override
    public String getName() {
        return "AlfredModule";
    }

    AlfredModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Must be assigned before buildBridgeBinder runs, because that method passes this field to
        // AlfredDeviceBinder.buildBridge.
        this.reactNativeApplicationContext = reactContext;
        bridgeBinder = buildBridgeBinder();

        hotspotList = new ArrayList<AlfredHotspot>();
        bridges = new ArrayList<>();
        bleDevices = new ArrayList<>();
    }

    /**
     * Build Alfred Bridge Binder
     */
    private IBridgeBinder buildBridgeBinder() {
        // Builds the bridge binder whose listener carries the provisioning flow: connect success
        // requests the Wi-Fi list, the list is cached and emitted, and config or request failures
        // become events.
        System.out.println("Debug/bridgeBinder build bridge");
        return AlfredDeviceBinder.buildBridge(reactNativeApplicationContext,
                new IAPDeviceBinder.IListener() {
                    // A failed connection is dropped and only logged; JavaScript gets no event for
                    // it.
                    @Override
                    public void onConnectError(String deviceID, AlfredError alfredError) {
                        bridgeBinder.disconnect();
                        System.out.println(
                                "Debug/bridgeBinder.connect():onConnectError: " + deviceID + " AlfredError: " + alfredError.toString()
                        );
                    }

                    // Chains straight into the Wi-Fi list request, so a successful
                    // scanForBridgeDevices ends with an onResponseBridgeWifiList event without
                    // another JavaScript call.
                    @Override
                    public void onConnectSuccess(String deviceID) {
                        System.out.println("Debug/bridgeBinder.connect():onConnectSuccess: " + deviceID);
                        bridgeBinder.requestWifiList();
                    }

                    @Override
                    public void onDisconnected(String addr) {
                        System.out.println("Debug/bridgeBinder.connect():onDisconnected: " + addr);
                    }

                    // The token answer to requestBridgeAccess is only logged here; nothing reaches
                    // JavaScript.
                    @Override
                    public void onResponseAccessToken(String deviceID) {
                        System.out.println("Debug/bridgeBinder.connect():onResponseAccessToken: " + deviceID);
                    }

                    // Drops the connection, then tells JavaScript through onResponseBridgeError.
                    @Override
                    public void onResponseError(RequestCommand requestCommand, AlfredError alfredError) {
                        bridgeBinder.disconnect();
                        System.out.println(
                                "Debug/onResponseError:"
                                        + "AlfredError: " + alfredError.toString()
                                        + " RequestCommand: " + requestCommand.toString()
                        );

                        WritableMap responseData = Arguments.createMap();

                        // The value stored under "alfredError" is the text of the RequestCommand
                        // that failed; the AlfredError itself only goes to the console.
                        responseData.putString("alfredError", requestCommand.toString());

                        sendEvent(reactNativeApplicationContext, "onResponseBridgeError", responseData);
                    }

                    // Reports the result of requestWifiConfig: JavaScript receives the deviceID of
                    // the configured bridge in onResponseWifiConfigSuccess.
                    @Override
                    public void onResponseWifiConfig(AlfredBinderDevice alfredBinderDevice) {
                        System.out.println("Debug/bridgeBinder.connect():onResponseWifiConfig: " + alfredBinderDevice);

                        WritableMap responseData = Arguments.createMap();

                        responseData.putString("deviceID", alfredBinderDevice.deviceID);

                        sendEvent(reactNativeApplicationContext, "onResponseWifiConfigSuccess", responseData);
                    }

                    // Rebuilds hotspotList from the new list and emits one map keyed by SSID, each
                    // value holding index, open, signal and ssid.
                    @Override
                    public void onResponseWifiList(AlfredWifiList alfredWifiList) {
                        System.out.println(
                                "Debug/bridgeBinder.connect():onResponseWifiList: " + alfredWifiList.toString()
                        );

                        // Entries from an older list are dropped so that requestWifiConfig can
                        // only pick hotspots the bridge has just reported.
                        hotspotList.clear();

                        WritableMap responseData = Arguments.createMap();


                        for(AlfredHotspot hotspot: alfredWifiList.hotspots) {
                            System.out.println(
                                    "Debug/bridgeBinder.connect():hotspotssid "
                                            + hotspot.ssid
                            );
                            hotspotList.add(hotspot);

                            WritableMap hotspotMap = Arguments.createMap();

                            hotspotMap.putInt("index", hotspot.index);
                            hotspotMap.putInt("open", hotspot.open);
                            hotspotMap.putInt("signal", hotspot.signal);
                            hotspotMap.putString("ssid", hotspot.ssid);

                            // Keys are SSIDs, so hotspots sharing a name collapse in the event:
                            // for two "Home" entries with signals 40 and 70, JavaScript sees only
                            // the later one, while hotspotList keeps both.
                            responseData.putMap(hotspot.ssid, hotspotMap);
                        }


                        sendEvent(reactNativeApplicationContext, "onResponseBridgeWifiList", responseData);

                    }
                }
        );
    }

    /**
     * Manage the system write-settings permission
     */
    @ReactMethod
    private void openAndroidPermissionsMenu() {
        // Opens the system screen where the user grants this app the write-settings permission
        // that checkSystemWritePermission tests.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The activity is started from the application context rather than from an Activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package: URI opens the screen on this app's own entry instead of the full app list.
        intent.setData(Uri.parse("package:" + getCurrentActivity().getPackageName()));
        this.reactNativeApplicationContext.startActivity(intent);
    }

    @ReactMethod
    private void checkSystemWritePermission(Promise promise) {
        // Below Android 6.0 (API 23) the write-settings permission is granted at install time, so
        // true stands; from API 23 on, Settings.System.canWrite decides.
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(reactNativeApplicationContext);
            Log.d("TAG", "Can Write Settings: " + retval);
        }
        promise.resolve(retval);
    }


    /**
     * Queries the account service for a single gateway. It resolves success false with the service
     * description, or success true with the bridge's fields and its subdevice IDs under "data".
     */
    @ReactMethod
    private void getBridgeInfo(String bridgeID, Promise promise) {
        System.out.println("Debug:getBridgeInfo ");
        System.out.println("Debug:getBridgeInfo deviceID: " + bridgeID);


        AlfredNetManager.post().fetchDevice(bridgeID, DeviceType.GATEWAY, new INetCallback<AlfredBridge>() {
            @Override
            public void onError(int code, String desc) {
                System.out.println("Debug:getBridgeInfo Error");

                WritableMap map = Arguments.createMap();

                map.putBoolean("success", false);
                map.putString("error", desc);

                promise.resolve(map);

            }

            @Override
            public void onSuccess(AlfredBridge alfredBridge) {
                System.out.println("Debug:getBridgeInfo Success");

                WritableMap bridgeMap = Arguments.createMap();

                bridgeMap.putString("deviceID", alfredBridge.deviceID);
                bridgeMap.putString("model", alfredBridge.model);
                bridgeMap.putString("firmwareVer", alfredBridge.firmwareVer);
                bridgeMap.putString("hardwareVer", alfredBridge.hardwareVer);
                bridgeMap.putString("ssid", alfredBridge.ssid);
                bridgeMap.putString("tzDistrict", alfredBridge.tzDistrict);
                bridgeMap.putString("tzName", alfredBridge.tzName);
                bridgeMap.putInt("tzValue", alfredBridge.tzValue);
                bridgeMap.putString("localIP", alfredBridge.localIP);
                bridgeMap.putString("wlanMAC", alfredBridge.wlanMAC);
                bridgeMap.putInt("wifiSignal", alfredBridge.wifiSignal);

                WritableArray subArray = Arguments.createArray();

                // Subdevice IDs are copied in the service's order into a JavaScript array; a
                // bridge with none gives an empty array.
                for (String subID : alfredBridge.subdevices) {
                    subArray.pushString(subID);
                }

                bridgeMap.putArray("subdevices", subArray);

                WritableMap map = Arguments.createMap();
                map.putBoolean("success", true);
                map.putMap("data", bridgeMap);

                promise.resolve(map);


            }

        });
    }


    /**
     * Alfred library methods
     */
    @ReactMethod
    public void scanForBridgeDevices(String tempID) {

        System.out.println("Debug/bridgeBinder.scanForBridgeDevices");
        System.out.println("Debug/bridgeBinder " + bridgeBinder.toString());
        bridgeBinder.connect("Alfred_" + tempID);

    }

    @ReactMethod
    public void disconnectBridgeBinder(String deviceID) {
        System.out.println("Debug/bridgeBinder disconnect");
        // Without a live connection nothing happens. When connected, the Wi-Fi network for
        // deviceID is released before the disconnect.
        if (bridgeBinder != null && bridgeBinder.isConnected()) {
            bridgeBinder.releaseWifiNetwork(deviceID);

            bridgeBinder.disconnect();
        }
    }

    /**
     * The token request is answered in onResponseAccessToken, which only logs. The hotspot cache
     * is emptied here, so requestWifiConfig finds nothing until a new Wi-Fi list arrives.
     */
    @ReactMethod
    public void requestBridgeAccess() {
        System.out.println("Debug/bridgeBinder.requestBridgeAccess()");
        bridgeBinder.requestAccessToken();
        hotspotList.clear();
    }

    /**
     * Sends the bridge the hotspot whose SSID equals ssid, together with password pw. The answer
     * arrives as onResponseWifiConfigSuccess or onResponseBridgeError.
     */
    @ReactMethod
    public void requestWifiConfig(String ssid, String pw) {
        System.out.println("Debug/requestWifiConfig:ssid" + ssid);
        System.out.println("Debug/requestWifiConfig:pw received");
        System.out.println("Debug/requestWifiConfig:hotspotlist.size " + hotspotList.size());
        Iterator<AlfredHotspot> iter = hotspotList.iterator();

        // Linear scan with exact, case-sensitive matching. No match means no request and no event;
        // two cached entries with the same SSID each send a request.
        while(iter.hasNext()) {
            AlfredHotspot hotspotSSIDIttr = iter.next();
            System.out.println("Debug/requestWifiConfig:hotspotSSIDIttr " + hotspotSSIDIttr.ssid.toString());
            if(hotspotSSIDIttr.ssid.equals(ssid)) {
                System.out.println("Debug/requestWifiConfig:matchfound " + ssid);
                System.out.println("Debug/requestWifiConfig:requestWifiConfig called.");
                System.out.println("Debug/bridgeBinder requestWifiConfig called");
                bridgeBinder.requestWifiConfig(hotspotSSIDIttr, pw);
        }
    }
}

    /**
     * Unbinds the bridge from the account as a GATEWAY. Success resolves with a "msg", failure
     * with the service description prefixed by "Bridge Remove Error: ".
     */
    @ReactMethod
    public void removeBridgeFromAccount(String deviceID, Promise promise) {
        AlfredNetManager.post().unbindDevice(deviceID, DeviceType.GATEWAY, new INetCallback<Void>() {
            @Override
            public void onError(int code, String desc) {
                WritableMap map = Arguments.createMap();

                map.putBoolean("success", false);
                map.putString("error", "Bridge Remove Error: " + desc);

                promise.resolve(map);
            }

            @Override
            public void onSuccess(Void unused) {
                WritableMap map = Arguments.createMap();

                map.putBoolean("success", true);
                map.putString("msg", "Bridge Removed Successfully");

                promise.resolve(map);
            }
        });
    }

    /**
     * Registers with the SDK using allyName and allyToken. Callback results and any exception
     * thrown synchronously by register both resolve the promise, so JavaScript always gets a map
     * and never a rejection from this method.
     */
    @ReactMethod
    public void registerAlfred(String allyName, String allyToken, Promise promise) {
        System.out.println("Debug/registerAlfred:allyName = " + allyName);
        System.out.println("Debug/registerAlfred:allyToken received");
        try {
            AlfredLibrary.register(allyName, allyToken, new AlfredLibrary.ICallback() {

                @Override
                public void onFailed(AlfredError alfredError, String suberror) {
                    System.out.println("Debug/registerAlfred:onFailed AlfredError: " + alfredError.toString() + "  : " + suberror);

                    WritableMap map = Arguments.createMap();
                    map.putBoolean("success", false);
                    map.putString("error", alfredError.toString() + " : " + suberror);

                    promise.resolve(map);
                }

                @Override
                public void onSuccess() {

                    System.out.println("Debug/registerAlfred:onSuccess");

                    WritableMap map = Arguments.createMap();
                    map.putBoolean("success", true);

                    promise.resolve(map);
                }
            });
        } catch (Exception e) {
            Log.d(APP_TAG, e.toString());

            WritableMap map = Arguments.createMap();

            map.putBoolean("success", false);
            map.putString("error", e.toString());

            promise.resolve(map);
        }
    }

    /**
     * Starts the SDK with the app context, the token and the key. Either callback resolves the
     * promise, and the failure text joins the AlfredError and the message with " : ".
     */
    @ReactMethod
    public void initAlfred(String allyToken, String allyKey, Promise promise) {
        System.out.println("Debug/initAlfred");

        AlfredLibrary.init(reactNativeApplicationContext, allyToken, allyKey, new AlfredLibrary.ICallback() {

            @Override
            public void onFailed(AlfredError alfredError, String message) {
                System.out.println("Debug/initAlfred:onFailed: " + alfredError.toString() + " : " + message);
                System.out.println(alfredError);
                System.out.println("Debug/registerAlfred:onFailed ak: <hidden>");
                System.out.println("Debug/registerAlfred:onFailed sk: <hidden>");

                WritableMap map = Arguments.createMap();
                map.putBoolean("success", false);
                map.putString("error", alfredError.toString() + " : " + message);

                promise.resolve(map);
            }

            @Override
            public void onSuccess() {
                System.out.println("Debug/initAlfred:onSuccess");

                WritableMap map = Arguments.createMap();
                map.putBoolean("success", true);

                promise.resolve(map);
            }
        });
    }

    /**
     * Builds a fresh scanner for each call and starts it. On success the devices replace
     * bleDevices and JavaScript gets deviceID, mac, name and status text for each one under
     * "dataArray"; a scan error resolves with success false.
     */
    @ReactMethod
    public void scanForBleDevices(Promise promise) {

        scanner = AlfredDeviceBinder.buildScanner(reactNativeApplicationContext, new ILockScanner.IListener() {
            @Override
            public void onScanSuccess(List<AlfredBleDevice> list) {
                System.out.println("Debug:scanForBleDevices Success");

                System.out.println("Debug:list " + list.toString());

                // The list's contents are replaced rather than the list itself, so
                // pairBluetoothDevice always searches the newest scan; a scan that finds nothing
                // leaves it empty.
                if (bleDevices == null) {
                    bleDevices = new ArrayList<>();
                } else {
                    bleDevices.clear();
                }
                bleDevices.addAll(list);

                WritableArray bleDevicesArray = Arguments.createArray();

                for (BleDevice device : bleDevices) {
                    WritableMap deviceMap = Arguments.createMap();

                    deviceMap.putString("deviceID", device.deviceID);
                    deviceMap.putString("mac", device.mac);
                    deviceMap.putString("name", device.name);
                    deviceMap.putString("status", device.status.toString());
                    bleDevicesArray.pushMap(deviceMap);
                }

                WritableMap firstPromise = Arguments.createMap();

                firstPromise.putBoolean("success", true);
                firstPromise.putArray("dataArray", bleDevicesArray);

                promise.resolve(firstPromise);
            }

            @Override
            public void onScanError(AlfredError alfredError) {
                System.out.println("Debug:scanForBleDevices Error");
                System.out.println("Debug:" + alfredError.toString());


                WritableMap map = Arguments.createMap();
                map.putBoolean("success", false);
                map.putString("error", alfredError.toString());

                promise.resolve(map);

            }

        });
        // The scan starts only after the scanner field holds the new scanner, and its results come
        // back only through the listener above.
        scanner.scan();

    }

    /**
     * Disconnects the lock built by buildLock; if none was built, nothing happens.
     */
    @ReactMethod
    public void disconnectManagedBleDevice() {
        System.out.println("Debug/AlfredILockManager: Should be disconnecting");
        if (lockManager != null)
            lockManager.disconnect();
    }


    /**
     * Builds a lock manager for deviceID, stores it in lockManager and starts the connection with
     * access(). The promise is settled by the first connection callback: onConnected resolves with
     * the lock's details, while a failure, update mode or a disconnect resolves with success
     * false.
     */
    @ReactMethod
    public void buildLock(String deviceID, Promise promise) {
        System.out.println("Debug/buildBLELock connecting deviceID:" + deviceID);


        try {
            System.out.println("Debug/buildBLELock trying");
            lockManager = AlfredDeviceManager.buildLock(deviceID, new ILockConnecter.IConnectCallback() {
                    @Override
                    public void onConnectFailed(AlfredLock alfredLock, AlfredError alfredError) {
                        System.out.println("Debug/buildBLELock/onConnectFailed AlfredError: " + alfredError.toString());

                        WritableMap map = Arguments.createMap();
                        map.putBoolean("success", false);
                        map.putString("error", alfredError.toString());

                        promise.resolve(map);
                    }

                    // Keeps the lock and returns its identity, credentials, settings and battery
                    // level. "timeZone" is the zone ID here, e.g. "Europe/Paris", whereas
                    // fetchLocksFromAccount sends a display name.
                    @Override
                    public void onConnected(AlfredLock alfredLock) {
                        System.out.println("Debug/buildBLELock: AlfredILockManager connected to device");

                        currentAlfredLock = alfredLock;

                        WritableMap deviceMap = Arguments.createMap();
                        deviceMap.putString("did", alfredLock.did);
                        deviceMap.putString("deviceID", alfredLock.deviceID);
                        deviceMap.putString("deviceType", alfredLock.deviceType.toString());
                        deviceMap.putString("model", alfredLock.model);
                        deviceMap.putString("mac", alfredLock.mac);
                        deviceMap.putString("timeZone", alfredLock.timeZone.getID().toString());
                        deviceMap.putString("systemID", alfredLock.systemID);
                        deviceMap.putString("password1", alfredLock.password1);
                        deviceMap.putString("password2", alfredLock.password2);
                        deviceMap.putString("modelNumber", alfredLock.modelNumber);
                        deviceMap.putString("firmwareVer", alfredLock.firmwareVer);
                        deviceMap.putString("hardwareVer", alfredLock.hardwareVer);
                        deviceMap.putString("softwareVer", alfredLock.softwareVer);
                        deviceMap.putBoolean("insideDeadLock", alfredLock.insideDeadLock);
                        deviceMap.putBoolean("autoLock", alfredLock.autoLock);
                        deviceMap.putBoolean("awayMode", alfredLock.awayMode);
                        deviceMap.putBoolean("powerSaveMode", alfredLock.powerSaveMode);
                        deviceMap.putString("voice", alfredLock.voice.toString());
                        deviceMap.putString("language", alfredLock.language.toString());
                        deviceMap.putString("keys", alfredLock.keys.toString());
                        System.out.println("Debug/buildBLELock keys: " + alfredLock.keys);
                        deviceMap.putInt("batteryPower", alfredLock.batteryPower);

                        WritableMap responseData = Arguments.createMap();
                        responseData.putBoolean("success", true);
                        responseData.putMap("data", deviceMap);

                        promise.resolve(responseData);

                    }

                    // A lock that connects in update mode counts as a failure with the error
                    // "update mode".
                    @Override
                    public void onConnectedUpdateMode(AlfredLock alfredLock) {
                        System.out.println("Debug/buildBLELock/onConnectedUpdateMode AlfredILockManagerError: Update Mode Function not supported");

                        WritableMap map = Arguments.createMap();
                        map.putBoolean("success", false);
                        map.putString("error", "update mode");

                        promise.resolve(map);

                    }

                    // Resolves with "disconnected" and forgets the current lock.
                    @Override
                    public void onDisconnected(AlfredLock alfredLock) {

                        System.out.println("Debug/buildBLELock/onDisconnected: ILockManager Init manager disconnected.");
                        System.out.println("Debug/buildBLELock/onDisconnected alfredLock: " + alfredLock.toString());

                        WritableMap map = Arguments.createMap();
                        map.putBoolean("success", false);
                        map.putString("error", "disconnected");

                        promise.resolve(map);

                        currentAlfredLock = null;


                    }
                },
                new ILockConnecter.INotifyCallback() {
                    // Records the lock pushes on this connection are only logged and never reach
                    // JavaScript.
                    @Override
                    public void onRecived(AlfredLock alfredLock, AlfredLockRecord alfredOnRecived) {
                        System.out.println("Debug/buildBLELock/onRecived AlfredOnRecived");
                        System.out.println("Debug/buildBLELock/onRecived IConnectCallback: " + alfredOnRecived.toString());
                    }
                })
            ;
            // access() starts the connection; its outcome reaches the promise only through the
            // callbacks above.
            lockManager.access();

        } catch (Exception e) {
            System.out.println("Debug/buildBLELock Exception: " + e.toString());
            WritableMap map = Arguments.createMap();
            map.putBoolean("success", false);
            map.putString("error", e.toString());

            promise.resolve(map);

            currentAlfredLock = null;



        }
    }

    /**
     * Sends UNLOCK through the guest manager and disconnects it on both success and error. The
     * result only goes to the console, and guestManager must already be set by connectGuestLock.
     */
    @ReactMethod
    public void operateGuestLock() {

        guestManager.setOperation(new AlfredCallback<Void, AlfredError>() {
            public void handleSuccess(Void aVoid) {
                System.out.println("Debug/guest lock-operation-success");
                guestManager.disconnect();
            }

            public void handleError(AlfredError e) {
                System.out.println("Debug/guest lock-operation-error: " + e.toString());
                guestManager.disconnect();
            }

            @Override
            public void onFail(AlfredError o) {
                handleError(o);
            }

            @Override
            public void onSucc(Void aVoid) {
                handleSuccess(aVoid);
            }
        }, AlfredLock.Operation.UNLOCK);

    }

    /**
     * Builds a guest lock connection from deviceID, deviceType, a time zone and code, and unlocks
     * once it connects. The promise resolves on the first of: connection, failure, disconnect,
     * update mode, or a 10-second timeout.
     */
    @ReactMethod
    public void connectGuestLock(String deviceID, String deviceType, String timeZoneID, String code, Promise promise) {
        Log.d(APP_TAG, "Debug lockID: " + deviceID);
        Log.d(APP_TAG, "Debug lockModel: " + deviceType);
        Log.d(APP_TAG, "Debug timeZoneString: " + timeZoneID);
        Log.d(APP_TAG, "Debug paramStr: " + code);

        // TimeZone.getTimeZone gives GMT for an ID it does not know, so "Asia/Tokyo" keeps its
        // zone but a misspelt ID silently becomes GMT.
        TimeZone timezone = TimeZone.getTimeZone(timeZoneID);
        Log.d(APP_TAG, "Debug timezone set: " + timezone.getID());


        Log.d(APP_TAG, "Debug trying alfredDeviceManager");
        Log.d(APP_TAG, "trying buildGuestLock w params:" );
        Log.d(APP_TAG, "lockID: " + deviceID + " lockModel: " + deviceType + " timeZone: " + timeZoneID + " paramStr: " + code);
        // Set up Timeout
        final Timer timer = new Timer();
        // Fires once, 10000 ms (10 s) after scheduling. If the guest lock is still not connected,
        // it disconnects, clears guestManager and resolves "Timeout Error".
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout runs once, so its thread is ended here.
                timer.cancel();

                if (!guestManager.isConnected()) {
                    Log.d(APP_TAG, "Debug buildGuestLock timeout. Disconnecting guestManager.");
                    guestManager.disconnect();
                    guestManager = null;
                    WritableMap responseData = Arguments.createMap();

                    responseData.putBoolean("success", false);
                    responseData.putString("error", "Timeout Error");

                    promise.resolve(responseData);


                }
            }
        }, 10000);

        // Every connection callback below cancels the timer first, so the timeout cannot also
        // resolve or tear down a connection that already has an outcome.
        guestManager = AlfredDeviceManager.buildGuestLock(deviceID, deviceType, timezone, code, new ILockConnecter.IConnectCallback() {
                @Override
                public void onConnected(AlfredLock alfredLock) {
                    // Success is resolved as soon as the lock connects; the unlock started by
                    // operateGuestLock finishes later and its result is only logged.
                    timer.cancel();
                    operateGuestLock();

                    Log.d(APP_TAG, "Debug onConnected: ");

                    WritableMap responseData = Arguments.createMap();
                    responseData.putBoolean("success", true);

                    promise.resolve(responseData);

                }

                // A failed connection is closed and the SDK error text is returned.
                @Override
                public void onConnectFailed(AlfredLock alfredLock, AlfredError alfredError) {
                    timer.cancel();
                    Log.d(APP_TAG, "Debug guestlock alfredError: " + alfredError.toString());
                    guestManager.disconnect();

                    WritableMap responseData = Arguments.createMap();
                    responseData.putBoolean("success", false);
                    responseData.putString("error", alfredError.toString());

                    promise.resolve(responseData);


                }

                // Resolves with "CONNECTION DISCONNECTED", written with a space.
                @Override
                public void onDisconnected(AlfredLock alfredLock) {
                    timer.cancel();
                    Log.d(APP_TAG, "Debug onDisconnected: " + alfredLock);

                    WritableMap responseData = Arguments.createMap();
                    responseData.putBoolean("success", false);
                    responseData.putString("error", "CONNECTION DISCONNECTED");

                    promise.resolve(responseData);

                }

                // A lock in update mode is reported as "CONNECTION UPDATING" and is not unlocked.
                @Override
                public void onConnectedUpdateMode(AlfredLock alfredLock) {
                    timer.cancel();
                    Log.d(APP_TAG, "Debug onConnectedUpdateMode: " + alfredLock);

                    WritableMap responseData = Arguments.createMap();
                    responseData.putBoolean("success", false);
                    responseData.putString("error", "CONNECTION UPDATING");

                    promise.resolve(responseData);

                }

            },
            new ILockConnecter.INotifyCallback() {
                // Guest lock records are only logged.
                @Override
                public void onRecived(AlfredLock alfredLock, AlfredLockRecord alfredOnRecived) {
                    Log.d(APP_TAG, "Debug onRecived. AflredLock: " + alfredLock
                            + " AlfredLockRecord: " + alfredOnRecived.toString());
                    Log.d(APP_TAG, "Debug onRecived: " + alfredOnRecived.toString());


                }
            });

        // Starts the connection; the timer is already running, so this attempt is bounded by the
        // 10-second timeout.
        guestManager.access();
    }

    @ReactMethod
    public void operateLockBluetoothLock(String lockID, Promise promise) {
        // The lock action runs only when lockManager is already connected, e.g. after buildLock.
        // Otherwise the promise is resolved with CONNECTION_DISCONNECTED.
        if (lockManager != null && lockManager.isConnected()) {
            System.out.println("Debug/lock-operation-isconnected: true");

            System.out.println("Debug/lock-operation-locking");
            // Asks the connected lock to LOCK. onSucc and onFail hand over to the plain
            // handleSuccess and handleError methods, which resolve status "LOCKED" or the error
            // text.
            lockManager.setOperation(new AlfredCallback<Void, AlfredError>() {
                public void handleSuccess(Void aVoid) {
                    System.out.println("Debug/lock-operation-success");

                    WritableMap response = Arguments.createMap();

                    response.putBoolean("success", true);
                    response.putString("status", "LOCKED");

                    promise.resolve(response);

                }

                public void handleError(AlfredError e) {
                    System.out.println("Debug/lock-operation-error: " + e.toString());

                    WritableMap response = Arguments.createMap();

                    response.putBoolean("success", false);
                    response.putString("error", e.toString());

                    promise.resolve(response);

                }

                @Override
                public void onFail(AlfredError o) {
                    handleError(o);
                }

                @Override
                public void onSucc(Void aVoid) {
                    handleSuccess(aVoid);
                }
            }, AlfredLock.Operation.LOCK);

        } else {
            System.out.println("Debug/lock-operation-isconnected: false");
            WritableMap response = Arguments.createMap();
            response.putBoolean("success", false);
            response.putString("error", AlfredError.CONNECTION_DISCONNECTED.toString());
            promise.resolve(response);
        }

    }

    @ReactMethod
    public void operateLockBluetoothUnlock(String alfredDeviceID, Promise promise) {
        // Same precondition as operateLockBluetoothLock: without a connected lockManager the
        // promise is resolved with CONNECTION_DISCONNECTED.
        if (lockManager != null && lockManager.isConnected()) {
            System.out.println("Debug/unlock-operation-isconnected: true");
            System.out.println("Debug/unlock-operation-unlocking");

            // Asks the connected lock to UNLOCK; success resolves status "UNLOCKED" and failure
            // the error text.
            lockManager.setOperation(new AlfredCallback<Void, AlfredError>() {
                public void handleSuccess(Void aVoid) {
                    System.out.println("Debug/unlock-operation-success: ");

                    WritableMap response = Arguments.createMap();

                    response.putBoolean("success", true);
                    response.putString("status", "UNLOCKED");

                    promise.resolve(response);

                }

                public void handleError(AlfredError e) {
                    System.out.println("Debug/unlock-operation-error: " + e.toString());

                    WritableMap response = Arguments.createMap();

                    response.putBoolean("success", false);
                    response.putString("error", e.toString());

                    promise.resolve(response);

                }

                @Override
                public void onFail(AlfredError o) {
                    handleError(o);
                }

                @Override
                public void onSucc(Void aVoid) {
                    handleSuccess(aVoid);
                }
            }, AlfredLock.Operation.UNLOCK);

        } else {
            System.out.println("Debug/unlock-operation-isconnected: false");
            WritableMap response = Arguments.createMap();
            response.putBoolean("success", false);
            response.putString("error", AlfredError.CONNECTION_DISCONNECTED.toString());
            promise.resolve(response);
        }
    }

        /**
         * Queries every device on the account and returns only its locks, each turned into a map
         * by alfredLockToWritableMap, under "dataArray". Unlike fetchBridgesFromAccount it caches
         * nothing.
         */
        @ReactMethod
        public void fetchLocksFromAccount(Promise promise) {
            AlfredNetManager.post().queryDevices(new INetCallback<AlfredDevices>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    System.out.println("Debug/fetchLocksFromAccount error: " + errMsg);

                    WritableMap map = Arguments.createMap();
                    map = Arguments.createMap();

                    map.putBoolean("success", false);
                    map.putString("error", errMsg);

                    promise.resolve(map);

                }

                @Override
                public void onSuccess(AlfredDevices result) {
                    System.out.println("Debug/fetchLocksFromAccount onSuccess");


                    // The locks go into a new local list, so the query result is read once and no
                    // field changes.
                    List<AlfredLock> locks = new ArrayList<>();
                    locks.addAll(result.getLocks());
                    System.out.println("Debug/fetchLocksFromAccount locks: " + locks.toString());

                    WritableArray locksArray = Arguments.createArray();

                    for (int i = 0; i < locks.size(); i++) {

                        locksArray.pushMap(alfredLockToWritableMap(locks.get(i)));
                    }

                    WritableMap globalMap = Arguments.createMap();
                    globalMap.putArray("dataArray", locksArray);
                    globalMap.putBoolean("success", true);


                    promise.resolve(globalMap);
                }
            });

        }

        /**
         * Queries every device on the account, caches its bridges in the bridges field and returns
         * them as maps under "dataArray".
         */
        @ReactMethod
        public void fetchBridgesFromAccount(Promise promise) {
            AlfredNetManager.post().queryDevices(new INetCallback<AlfredDevices>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    System.out.println("Debug/fetchBridgesFromAccount error: " + errMsg);

                    WritableMap map = Arguments.createMap();
                    map.putBoolean("success", false);
                    map.putString("error", errMsg);

                    promise.resolve(map);

                }

                @Override
                public void onSuccess(AlfredDevices result) {
                    System.out.println("Debug/fetchBridgesFromAccount onSuccess");

                    // The cache is replaced only on success; after a failed query,
                    // getBridgeSubdevices still uses the bridges from the last successful fetch.
                    bridges.clear();
                    bridges.addAll(result.getBridges()
                    );

                    System.out.println("Debug/fetchBridgesFromAccount bridges" + bridges.toString());

                    WritableArray bridgeArray = Arguments.createArray();

                    for (int i = 0; i < bridges.size(); i++) {

                        bridgeArray.pushMap(alfredBridgeToWritableMap(bridges.get(i)));
                    }

                    WritableMap globalMap = Arguments.createMap();
                    globalMap.putArray("dataArray", bridgeArray);
                    globalMap.putBoolean("success", true);


                    promise.resolve(globalMap);
                }
            });
        }

        /**
         * Emits through RCTDeviceEventEmitter, which JavaScript hears with a NativeEventEmitter or
         * DeviceEventEmitter listener on the same name. The binder listener is the only caller and
         * sends onResponseBridgeError, onResponseWifiConfigSuccess and onResponseBridgeWifiList.
         */
        private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }


        /**
         * React Native's NativeEventEmitter calls this for each JavaScript subscription to this
         * module's events.
         */
        @ReactMethod
        public void addListener(String eventName) {
            listenerCount++;
        }

        /**
         * Called with the number of subscriptions removed: three addListener calls followed by
         * removeListeners(2) leave listenerCount at 1.
         */
        @ReactMethod
        public void removeListeners(Integer count) {
            listenerCount -= count;
        }

        @ReactMethod
        public void getLockInfo(String deviceID, Promise promise) {
            System.out.println("Debug/getBluetoothLockInfo called");
            // Without a lock built by buildLock there is nothing to read.
            if (lockManager == null) {
                WritableMap map = Arguments.createMap();
                map.putBoolean("success", false);
                map.putString("error", AlfredError.CONNECTION_DISCONNECTED.toString());
                promise.resolve(map);
                return;
            }
            // A built but disconnected manager is sent access() to start reconnecting before the
            // config request below.
            if (!lockManager.isConnected()) {

                lockManager.access();
            }

            // On success it returns the lock's status, battery, settings and revision strings
            // under "data" and disconnects the manager before resolving; on error it resolves the
            // text and leaves the connection as it was.
            lockManager.getConfig(new AlfredCallback<AlfredLockInfo, AlfredError>() {
                public void handleSuccess(AlfredLockInfo info) {
                    System.out.println("Debug/getLockInfo: " + info.status);

                    WritableMap map = Arguments.createMap();
                    map.putString("status", info.status.toString());
                    map.putInt("batteryPower", info.batteryPower);
                    map.putBoolean("autoLock", info.autoLock);
                    map.putString("modelNumber", info.modelNumber);
                    map.putString("systemID", info.systemID);
                    map.putString("firmwareRevision", info.firmwareRevision);
                    map.putString("serialNumber", info.serialNumber);
                    map.putString("hardwareRevision", info.hardwareRevision);
                    map.putString("softwareRevision", info.softwareRevision);
                    map.putBoolean("initialMasterPinCode", info.initialMasterPinCode);
                    map.putBoolean("insideDeadLock", info.insideDeadLock);
                    map.putString("language", info.language.toString());
                    map.putDouble("lockTime", info.lockTime);
                    map.putString("voice", info.voice.toString());

                    WritableMap responseData = Arguments.createMap();

                    responseData.putBoolean("success", true);
                    responseData.putMap("data", map);

                    // Once this disconnect takes effect, operateLockBluetoothLock and
                    // operateLockBluetoothUnlock resolve CONNECTION_DISCONNECTED until the manager
                    // is connected again.
                    lockManager.disconnect();

                    promise.resolve(responseData);

                }

                public void handleError(AlfredError error) {
                    System.out.println("Debug/lockInfoError: " + error.toString());

                    WritableMap map = Arguments.createMap();

                    map.putBoolean("success", false);
                    map.putString("error", error.toString());

                    promise.resolve(map);

                }

                @Override
                public void onFail(AlfredError error) {
                    handleError(error);
                }

                @Override
                public void onSucc(AlfredLockInfo aVoid) {
                    handleSuccess(aVoid);
                }
            }, true);
        }




        /**
         * Answers from the bridges cache, not from a new query, so the list matches the last
         * fetchBridgesFromAccount; getBridgeInfo asks the service directly instead.
         */
        @ReactMethod
        public void getBridgeSubdevices(String deviceID, final Promise promise) throws Exception {
            System.out.println("Debug/getBridgeSubdevices");

            List<String> subdevices = new ArrayList<>();
            AlfredBridge alfredBridge = null;

            // The loop does not stop at a match, so if the cache held two bridges with one
            // deviceID the later one would win.
            for (AlfredBridge bridge : bridges) {
                if (bridge.deviceID.equals(deviceID)) {
                    alfredBridge = bridge;
                }
            }

            if (alfredBridge != null) {
                // pairBridgeSubdevice and unpairBridgeSubdevice build their own manager for the
                // bridge they are given.
                bridgeManager = AlfredDeviceManager.buildBridge(deviceID);
                subdevices.addAll(alfredBridge.getSubdevices());

                System.out.println("Debug/getBridgeSubdevices list: " + alfredBridge.getSubdevices().size());


                WritableArray subdevicesArray = Arguments.createArray();

                for (String subdevice : subdevices) {
                    System.out.println("Debug/getBridgeSubdevices:subdevices " + subdevice.toString());

                    subdevicesArray.pushString(subdevice);
                }

                WritableMap promiseResponse = Arguments.createMap();
                promiseResponse.putBoolean("success", true);
                promiseResponse.putArray("dataArray", subdevicesArray);

                // Resolves with the cached bridge's subdevice IDs under "dataArray"; a bridge with
                // none gives an empty array.
                promise.resolve(promiseResponse);


            } else {
                System.out.println("Debug/getBridgeSubdevices alfredBridge equals null!");

                WritableMap promiseResponse = Arguments.createMap();

                promiseResponse.putBoolean("success", false);
                promiseResponse.putString("error", "Alfred Bridge equals null.");

                promise.resolve(promiseResponse);
            }
        }

    /**
     * Arguments come subdevice ID first and bridge ID second. The subdevice is paired to the
     * bridge as a DOOR_LOCK; for example, code 500 with description "busy" resolves the error
     * "Error: 500 Msg: busy".
     */
    @ReactMethod
    public void pairBridgeSubdevice(String bleDeviceID, String deviceID, final Promise promise) throws Exception {
        System.out.println("Debug/pairBridgeSubdevice bridgeID: " + deviceID);
        System.out.println("Debug/pairBridgeSubdevice subdeviceID: " + bleDeviceID);

        // The manager is built for the given bridge, as getBridgeSubdevices does.
        bridgeManager = AlfredDeviceManager.buildBridge(deviceID);

        bridgeManager.pairSubdevice(new INetCallback<AlfredBridge>() {
            @Override
            public void onError(int code, String desc) {
                System.out.println("Debug/pairBridgeSubdevice fail: Error#: " + Integer.toString(code) + " String: " + desc);

                WritableMap map = Arguments.createMap();
                map.putBoolean("success", false);
                map.putString("error", "Error: " + Integer.toString(code) + " Msg: " + desc);

                promise.resolve(map);

            }

            @Override
            public void onSuccess(AlfredBridge alfredBridge) {
                System.out.println("Debug/pairBridgeSubdevice:success");

                WritableMap map = Arguments.createMap();
                map.putBoolean("success", true);

                promise.resolve(map);

            }
        }, bleDeviceID, DeviceType.DOOR_LOCK);
    }

    /**
     * Pairs a device from the last BLE scan using the lock's master code. The managed lock is
     * disconnected first, then the device is found by deviceID, its state picks register, "already
     * bound" or "not pairable", and an ID missing from the scan gives "No bluetooth devices
     * attached."
     */
    @ReactMethod
    public void pairBluetoothDevice(String bleDeviceID, String masterLockCode, final Promise promise) {
        System.out.println("Debug/pairBluetoothDevice bleDeviceID: " + bleDeviceID);
        System.out.println("Debug/pairBluetoothDevice masterLockCode received");

        if (lockManager != null && lockManager.isConnected()) {
            lockManager.disconnect();
        }

        AlfredBleDevice alfredBleDevice = null;
        Iterator<AlfredBleDevice> iter = bleDevices.iterator();

        // Stops at the first device whose deviceID matches; an empty scan list or no scan yet ends
        // in the not-found branch.
        while(iter.hasNext()) {
            AlfredBleDevice bleDevice = iter.next();
            if (bleDevice.deviceID.equals(bleDeviceID)) {
                alfredBleDevice = bleDevice;
                break;
            }
        }

        if (alfredBleDevice != null) {
            System.out.println("Debug/pairBluetoothDevice bleDevice isn't null");

            // Pairability is checked before bound state, so a device that reports both goes down
            // the register path.
            if (alfredBleDevice.isPairable()) {
                System.out.println("Debug/pairBluetoothDevice bleDevice is Pairable");

                ILockBinder lockBinder = AlfredDeviceBinder.buildLock(reactNativeApplicationContext, alfredBleDevice, new ILockBinder.IListener() {
                    @Override
                    public void onRegisterError(String deviceID, AlfredError alfredError) {
                        System.out.println("Debug/pairBluetoothDevice onRegisterError: " + deviceID);
                        System.out.println("Debug/pairBluetoothDevice onRegisterError: " + alfredError.toString());
                        String errMsg = alfredError.toString();

                        // This one SDK error is shown as "Invalid Master Key"; any other error is
                        // passed on as its own text.
                        if(errMsg.equals("BLE_REQUEST_INVALID_FIELD")) {
                            errMsg = "Invalid Master Key";
                        }

                        WritableMap promiseResponse = new WritableNativeMap();
                        promiseResponse.putBoolean("success", false);
                        promiseResponse.putString("error", errMsg);

                        promise.resolve(promiseResponse);
                    }

                    @Override
                    public void onRegisterSuccess(AlfredBinderDevice alfredBinderDevice, AlfredLockAccessData alfredLockAccessData) {
                        System.out.println("Debug/pairBluetoothDevice:onRegisterSuccess");
                        System.out.println("Debug/pairBluetoothDevice:alfredBinderDevice " + alfredBinderDevice.toString());
                        System.out.println("Debug/pairBluetoothDevice:alfredLockAccessData " + alfredLockAccessData.toString());

                        WritableMap data = new WritableNativeMap();

                        data.putString("systemID", alfredLockAccessData.systemID);
                        data.putString("password1", alfredLockAccessData.password1);
                        data.putString("password2", alfredLockAccessData.password2);

                        WritableMap promiseResponse = new WritableNativeMap();
                        promiseResponse.putBoolean("success", true);

                        promiseResponse.putMap("data", data);
                        promise.resolve(promiseResponse);

                    }
                });
                // Registration runs with the master code, and its result reaches the promise only
                // through the listener above.
                lockBinder.register(masterLockCode);

            } else if (alfredBleDevice.isBound()) {
                WritableMap promiseResponse = new WritableNativeMap();
                promiseResponse.putBoolean("success", false);
                promiseResponse.putString("error", "Device is already bound.");
                promise.resolve(promiseResponse);

            } else {

                WritableMap promiseResponse = new WritableNativeMap();
                promiseResponse.putBoolean("success", false);
                promiseResponse.putString("error", "Bluetooth device is not pairable.");
                promise.resolve(promiseResponse);
            }
        } else {

            WritableMap promiseResponse = new WritableNativeMap();
            promiseResponse.putBoolean("success", false);
            promiseResponse.putString("error", "No bluetooth devices attached.");
            promise.resolve(promiseResponse);
        }


    }

    @ReactMethod
    public void removeBleDeviceFromAccount(String deviceID, final Promise promise) {

        DeviceType deviceType = DeviceType.DOOR_LOCK;

        // The managed lock, if buildLock built one, is disconnected before the account unbind.
        if (lockManager != null)
            lockManager.disconnect();

        // Unbinds the lock from the account as a DOOR_LOCK. Success resolves with a "msg", failure
        // with the description prefixed by "Ble Lock Removal Error: ".
        AlfredNetManager.post().unbindDevice(deviceID, deviceType, new INetCallback<Void>() {
            @Override
            public void onError(int code, String desc) {
                WritableMap map = Arguments.createMap();

                map.putBoolean("success", false);
                map.putString("error", "Ble Lock Removal Error: " + desc);

                promise.resolve(map);

            }

            @Override
            public void onSuccess(Void aVoid) {
                WritableMap map = Arguments.createMap();

                map.putBoolean("success", true);
                map.putString("msg", "Ble Lock Removed Successfully");

                promise.resolve(map);
            }
        });

    }


    @ReactMethod
    public void unpairBridgeSubdevice(String subdeviceID, String bridgeID, final Promise promise) throws Exception {
        System.out.println("Debug/unpairBridgeSubdevice:" + subdeviceID);

        // The manager is built for the given bridge, as pairBridgeSubdevice does.
        bridgeManager = AlfredDeviceManager.buildBridge(bridgeID);
        // Unpairs the subdevice as a DOOR_LOCK; the error path resolves the service message
        // unchanged.
        bridgeManager.unpairSubdevice(new INetCallback<AlfredBridge>() {
            @Override
            public void onError(int code, String msg) {
                System.out.println("Debug/unpairBridgeSubdevice:fail " + msg);
                WritableMap map = Arguments.createMap();
                map.putBoolean("success", false);
                map.putString("error", msg);

                promise.resolve(map);
            }

            @Override
            public void onSuccess(AlfredBridge alfredBridge) {
                System.out.println("Debug/unpairBridgeSubdevice:success");

                WritableMap map = Arguments.createMap();
                map.putBoolean("success", true);

                promise.resolve(map);
            }
        }, subdeviceID, DeviceType.DOOR_LOCK);

    }


        /**
         * Account-level lock fields only: compared with buildLock's onConnected map it leaves out
         * the mode flags, voice, language, keys and battery.
         */
        private WritableMap alfredLockToWritableMap(AlfredLock alfredLock) {
            WritableMap deviceMap = Arguments.createMap();

            deviceMap.putString("did", alfredLock.did);
            deviceMap.putString("deviceID", alfredLock.deviceID);
            deviceMap.putString("deviceType", alfredLock.deviceType.toString());
            deviceMap.putString("model", alfredLock.model);
            deviceMap.putString("mac", alfredLock.mac);
            // Uses the zone's display name in the default locale, e.g. "Eastern Standard Time"
            // rather than the ID "America/New_York" that buildLock sends.
            deviceMap.putString("timeZone", alfredLock.timeZone.getDisplayName());
            deviceMap.putString("systemID", alfredLock.systemID);
            deviceMap.putString("password1", alfredLock.password1);
            deviceMap.putString("password2", alfredLock.password2);
            deviceMap.putString("modelNumber", alfredLock.modelNumber);
            deviceMap.putString("firmwareVer", alfredLock.firmwareVer);
            deviceMap.putString("hardwareVer", alfredLock.hardwareVer);
            deviceMap.putString("softwareVer", alfredLock.softwareVer);

            return deviceMap;

        }

        /**
         * Same fields as getBridgeInfo's data map plus "deviceType", with the subdevice IDs as an
         * array in the order the bridge lists them.
         */
        private WritableMap alfredBridgeToWritableMap(AlfredBridge alfredBridge) {
            WritableMap bridgeMap = Arguments.createMap();

            bridgeMap.putString("deviceID", alfredBridge.deviceID);
            bridgeMap.putString("deviceType", alfredBridge.deviceType.toString());
            bridgeMap.putString("deviceID", alfredBridge.deviceID);
            bridgeMap.putString("model", alfredBridge.model);
            bridgeMap.putString("firmwareVer", alfredBridge.firmwareVer);
            bridgeMap.putString("hardwareVer", alfredBridge.hardwareVer);
            bridgeMap.putString("ssid", alfredBridge.ssid);
            bridgeMap.putString("tzDistrict", alfredBridge.tzDistrict);
            bridgeMap.putString("tzName", alfredBridge.tzName);
            bridgeMap.putInt("tzValue", alfredBridge.tzValue);
            bridgeMap.putString("localIP", alfredBridge.localIP);
            bridgeMap.putString("wlanMAC", alfredBridge.wlanMAC);
            bridgeMap.putInt("wifiSignal", alfredBridge.wifiSignal);

            WritableArray subArray = Arguments.createArray();

            for (String subID : alfredBridge.subdevices) {
                subArray.pushString(subID);
            }

            bridgeMap.putArray("subdevices", subArray);


            return bridgeMap;

        }

    }
