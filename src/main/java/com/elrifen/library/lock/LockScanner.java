/*
 * Finds nearby locks over BLE and resolves each against the cloud before reporting them.
 * Advertisements are deduplicated first by raw record and then by device ID or MAC into devices.
 * When the scan stops, each device's bind status is requested. Base info is fetched by device ID,
 * or by MAC when no device has an ID. finishScan then drops unresolved devices and hands the rest
 * to the listener, with scannedKeys and devices shared across all these steps.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.elrifen.library.ILockScanner;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.model.BindStatus;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BleScanTask;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.DeviceApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockScanner extends BleScanTask implements ILockScanner {

    /**
     * Hex strings of scan records already seen in the current scan. It is cleared at scan start,
     * on scan failure and after reporting, so an unchanged advertisement is handled once per scan.
     */
    public final Set<String> scannedKeys = Collections.synchronizedSet(new HashSet<>());

    public ILockScanner.IListener listener;

    public final List<AlfredBleDevice> devices = Collections.synchronizedList(new ArrayList<>());
    public int deviceCount;

    @Override
    public void scan() {
        // Each scan starts from an empty state: any current BLE connection is dropped and earlier
        // records and devices are forgotten before scanning with 5000.
        BleManager.getInstance().disconnect();
        scannedKeys.clear();
        devices.clear();
        startScan(5000);
    }

    @Override
    public void onScanFailed(int errorCode) {
        if (listener != null) listener.onScanError(AlfredError.REQUEST_FAILED);
        // Only the seen-record set is cleared here; devices keep whatever was gathered until the
        // next scan.
        scannedKeys.clear();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String recordHex = ByteCodec.bytesToHex(scanRecord);
        // Set.add returns false for a record already seen, so repeats are neither logged nor
        // parsed again. A device whose advertisement changes gets through and is filtered by
        // addDevice.
        if (scannedKeys.add(recordHex)) {
            warn("%d \"%s\"\t%s", rssi, device.getName(), recordHex);
            addDevice(device, scanRecord);
        }
    }

    public final void addDevice(BluetoothDevice device, byte[] scanRecord) {
        // Iterating a synchronized list must hold the list's own lock, which also keeps the
        // check-then-add atomic.
        synchronized (devices) {
            AlfredBleDevice bleDevice = new AlfredBleDevice(device, scanRecord);
            if (bleDevice.getScanResult() == null) {
                return;
            }
            for (AlfredBleDevice dev: devices) {
                // Device IDs are compared only when both sides have one; otherwise the MAC
                // decides, ignoring case. A stored device with an ID and a new record without one
                // but with the same MAC in different case count as duplicates.
                if (!TextUtils.isEmpty(dev.getDeviceID()) &&
                        !TextUtils.isEmpty(bleDevice.getDeviceID())) {
                    if (TextUtils.equals(dev.getDeviceID(), bleDevice.getDeviceID())) {
                        return;
                    }
                    trace("\"%s\" has legal SN \"%s\"",
                            device.getAddress(), dev.getDeviceID());
                } else {
                    if (dev.getMac().equalsIgnoreCase(bleDevice.getMac())) {
                        return;
                    }
                    warn("\"%s\" has no legal SN", device.getAddress());
                }
            }

            devices.add(bleDevice);
        }
    }

    @Override
    public void onScanStopped() {
        deviceCount = devices.size();
        // With nothing found, the listener gets an empty list at once instead of waiting on cloud
        // calls.
        if (deviceCount == 0) {
            finishScan();
            return;
        }
        for (AlfredBleDevice bleDevice: devices) {
            String deviceID = bleDevice.getDeviceID();
            String mac = bleDevice.getMac();
            trace("We will check bind status of {deviceID: %s, MAC: %s} ...",
                    deviceID, mac);
            // Each device gets its own request, and the reply goes to a BindStatusCallback built
            // with this scanner, its device ID and MAC.
            BindStatusCallback bindStatusCallback = new BindStatusCallback(this, deviceID, mac);
            AuthApi authApiImpl = ByteCodec.authApi;
            JSONObject body = new JSONObject();
            try {
                body.put("deviceId", deviceID);
                body.put("mac", mac);
            } catch (JSONException e) {
            }
            // The body holds deviceId and mac and is wrapped by authApi.buildParams before being
            // posted as JSON to the bind-status path under the auth API base URL.
            String url = authApiImpl.getBaseUrl() + "/v1/bind-status";
            new PostRequest<>(url).upJson(authApiImpl.buildParams(body))
                    .execute(new com.elrifen.library.device2.BindStatusCallback(authApiImpl, bindStatusCallback));
        }
    }

    public final void fetchBaseInfoByMac() {
        List<String> macs = new ArrayList<>();
        // Only devices with a known bind status but no device ID are looked up by MAC.
        for (BleDevice bleDevice: devices) {
            if (bleDevice.getStatus() == BindStatus.UNKNOWN ||
                    !TextUtils.isEmpty(bleDevice.getDeviceID())) {
                continue;
            }
            macs.add(bleDevice.getMac());
        }
        if (macs.size() == 0) {
            finishScan();
            return;
        }
        trace("We will fetch the baseinfo of %s", macs.toString());
        DeviceApi deviceApiImpl = ByteCodec.deviceApi;
        CloudCallback cloudCallback = new CloudCallback() {

            @Override
            public void onFail(Object o) {
                CloudError error = (CloudError) o;
                error("We check bind status by MAC failed!(%s)", error.getMsg());
                // On failure no device gets base info here, so finishScan drops every device that
                // still lacks it.
                finishScan();
            }

            @Override
            public void onSucc(Object o) {
                List<KdsLockBean> list = (List<KdsLockBean>) o;
                for (BleDevice dev : devices) {
                    if (dev.getStatus() == BindStatus.UNKNOWN ||
                            !TextUtils.isEmpty(dev.getDeviceID())) {
                        continue;
                    }
                    // Matches on MAC ignoring case and copies the bean and its device ID into the
                    // device. A device with no matching bean is marked UNKNOWN so finishScan
                    // removes it.
                    for (KdsLockBean bean : list) {
                        if (dev.getMac().equalsIgnoreCase(bean.getMac())) {
                            trace("We got baseinfo of {deviceID: %s, MAC: %s}",
                                    dev.getDeviceID(), dev.getMac());
                            dev.setDevice(bean);
                            dev.setDeviceID(bean.getDeviceID());
                            break;
                        }
                    }
                    if (dev.getDevice() == null) {
                        warn("We missing baseinfo of {deviceID: %s, MAC: %s}!!",
                                dev.getDeviceID(), dev.getMac());
                        dev.setStatus(BindStatus.UNKNOWN);
                    }
                }
                Collections.sort(devices);
                finishScan();
            }
        };
        JSONObject body = new JSONObject();
        try {
            body.put("macs", new JSONArray(macs));
        } catch (JSONException e) {
        }
        deviceApiImpl.getBaseInfo(body, cloudCallback);
    }

    /**
     * Looks up base info for devices with a known status and a device ID, sent under "deviceids".
     * If there are none it goes straight to the MAC lookup. Replies go to a ScanBaseInfoCallback
     * holding this scanner.
     */
    public static void fetchBaseInfoByDeviceId(LockScanner scanner) {
        List<String> deviceIDs = new ArrayList<>();
        for (BleDevice bleDevice: scanner.devices) {
            if (bleDevice.getStatus() == BindStatus.UNKNOWN ||
                    TextUtils.isEmpty(bleDevice.getDeviceID())) {
                continue;
            }
            deviceIDs.add(bleDevice.getDeviceID());
        }
        if (deviceIDs.size() == 0) {
            scanner.fetchBaseInfoByMac();
        } else {
            scanner.trace("We will fetch the baseinfo of %s", deviceIDs.toString());
            DeviceApi deviceApiImpl = ByteCodec.deviceApi;
            ScanBaseInfoCallback baseInfoCallback = new ScanBaseInfoCallback(scanner);
            JSONObject body = new JSONObject();
            try {
                body.put("deviceids", new JSONArray(deviceIDs));
            } catch (JSONException e) {
            }
            deviceApiImpl.getBaseInfo(body, baseInfoCallback);
        }
    }

    public final void finishScan() {
        // Removes through the iterator so the list is not changed behind the loop. A device is
        // kept only if its status is known and it has base info.
        for (Iterator<AlfredBleDevice> it = devices.iterator(); it.hasNext(); ) {
            AlfredBleDevice bleDevice = it.next();
            if ((bleDevice.getStatus() == BindStatus.UNKNOWN) ||
                    bleDevice.getDevice() == null) {
                trace("Removing illegal device {deviceID: %s, MAC: %s} ...",
                        bleDevice.getDeviceID(), bleDevice.getMac());
                it.remove();
            }
        }
        if (listener != null) {
            listener.onScanSuccess(devices);
        }
        scannedKeys.clear();
    }

    public LockScanner(Context context, ILockScanner.IListener listener) {
        this.listener = listener;
        scannedKeys.clear();
        devices.clear();
    }

}
