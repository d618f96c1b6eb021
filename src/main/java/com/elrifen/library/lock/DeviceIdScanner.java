/*
 * Scans for the one BLE device whose ID equals targetDeviceId. A match stops the scan, removes the
 * timeout and posts deviceFoundTask. That task hands the device to the pending CallbackTask's
 * successTask after 250 ms. A scan failure or stop instead fails the owning LockKeyManager.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.bluetooth.BleManager;
import com.elrifen.library.log.BleScanTask;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;

public class DeviceIdScanner extends BleScanTask {

    public static volatile DeviceIdScanner instance;

    /**
     * Double-checked locking on a volatile field, so the instance is created once even when
     * several threads call this together.
     */
    public static DeviceIdScanner getInstance() {
        if (instance == null) {
            synchronized (DeviceIdScanner.class) {
                if (instance == null) {
                    instance = new DeviceIdScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Must be a ConnectCallback, since both posted tasks cast it to one. Each task nulls it after
     * acting, so only the first result reaches the owner.
     */
    public ScanListener mListener;
    public String targetDeviceId;

    public final VarargsTask<AlfredBleDevice> deviceFoundTask = new VarargsTask<AlfredBleDevice>() {
        @Override
        public void execute(AlfredBleDevice[] params) {
            if (mListener != null) {
                AlfredBleDevice device = params[0];
                LockKeyManager connector = ((ConnectCallback) mListener).task.owner;
                TaskQueue pending = connector.task;
                if (pending != null) {
                    CallbackTask task = (CallbackTask) pending;
                    VarargsTask resultTask = task.successTask;
                    resultTask.args = new Object[]{device};
                    task.postTask(250L, resultTask);
                    // Clearing connector.task after posting means the successTask fires once even
                    // if the device is reported again.
                    connector.task = null;
                }
                mListener = null;
            }
        }
    };

    public final VarargsTask<AlfredError> scanErrorTask = new VarargsTask<AlfredError>() {
        @Override
        public void execute(AlfredError[] params) {
            if (mListener != null) {
                AlfredError error = params[0];
                ((ConnectCallback) mListener).task.owner.fail(error);
                mListener = null;
            }
        }
    };

    public interface ScanListener {

    }

    @Override
    public void onScanFailed(int error) {
        postTask(scanErrorTask, new AlfredError[]{AlfredError.REQUEST_FAILED});
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        synchronized (this) {
            AlfredBleDevice bleDevice = new AlfredBleDevice(device, scanRecord);
            // Advertisements from other devices return early, so the scan keeps running until the
            // target appears or the scan ends.
            if (!TextUtils.equals(bleDevice.getDeviceID(), targetDeviceId)) {
                return;
            }
            if (isScanning()) {
                trace("Bluetooth scanner stop!");
                removePostTask(scanTimeout);
                BleManager.getInstance().stopScan(scanCallback);
            }
            postTask(deviceFoundTask, new AlfredBleDevice[]{bleDevice});
        }
    }

    @Override
    public void onScanStopped() {
        // A stopped scan is reported as REQUEST_TIMEOUT. If deviceFoundTask already ran, mListener
        // is null and this does nothing.
        postTask(scanErrorTask, new AlfredError[]{AlfredError.REQUEST_TIMEOUT});
    }

}
