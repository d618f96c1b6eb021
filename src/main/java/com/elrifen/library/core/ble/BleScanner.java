/*
 * Wraps Android BLE scanning in a process-wide singleton that runs one scan at a time. The start
 * and stop methods check and set isScaning under the instance lock. The platform ScanCallback
 * forwards each result or failure to the BleScanCallback most recently passed to a start or stop
 * call. The created flag, readResolve and clone keep the instance unique.
 */
package com.elrifen.library.core.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.elrifen.library.bluetooth.BleScanCallback;
import com.elrifen.library.context.AlfredInitializer;

import java.io.Serializable;
import java.util.List;

public class BleScanner implements Serializable {
    /**
     * volatile, so the double-checked read in getInstance never sees a half-built instance.
     */
    public volatile static BleScanner instance;
    /**
     * Set by the first constructor call; any later direct construction throws, which keeps the
     * instance unique even when getInstance is bypassed.
     */
    public static boolean created = false;


    public BleScanner() {
        if (created) {
            throw new RuntimeException("Repeat creation!");
        }
        created = true;
    }

    public static final String TAG = BleScanner.class.getSimpleName();
    public BluetoothLeScanner mBLeScanner;
    /**
     * The start and stop methods guard this flag with the instance lock, but the failure callback
     * clears it outside that lock.
     */
    public boolean isScaning;
    /**
     * Receives found devices and failures; each start or stop call replaces it with the callback
     * passed in.
     */
    public BleScanCallback mScannerCallBack;


    public static BleScanner getInstance() {
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    instance = new BleScanner();
                }
            }
        }
        return instance;
    }

    public boolean isScaning() {
        return isScaning;
    }

    @TargetApi(21)
    public ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets a later startScan go ahead after a failed scan.
            isScaning = false;
            if (mScannerCallBack != null) {
                mScannerCallBack.onScanFailed(errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // The scan record can be absent, and listeners then get null scan data.
            byte[] scanData = null;
            if (scanResult.getScanRecord() != null) {
                 scanData = scanResult.getScanRecord().getBytes();
            }
            if (mScannerCallBack != null) {
                mScannerCallBack.onDeviceFound(scanResult.getDevice(), scanResult.getRssi(), scanData);
            }
        }
    };

    /**
     * Legacy-API callback that forwards the same device, RSSI and raw record to mScannerCallBack.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi,
                byte[] scanRecord) {
            if (mScannerCallBack != null) {
                mScannerCallBack.onDeviceFound(bluetoothDevice, rssi, scanRecord);
            }
        }

    };

    public boolean startScan(BleScanCallback scannerCallBack) {
        synchronized (this) {
            // A second start during a scan is refused with false and keeps the first caller's
            // callback.
            if (isScaning) {
                return false;
            }

            BluetoothAdapter mBAdapter = AlfredInitializer.getInstance().bluetoothAdapter;
            if (mBAdapter == null) {
                return false;
            }

            // The flag and callback are set before the scanner lookup, and the null branch below
            // resets the flag.
            isScaning = true;
            this.mScannerCallBack = scannerCallBack;

            // getBluetoothLeScanner returns null while Bluetooth is off; the start is then refused
            // and no scan is left marked as running.
            mBLeScanner = mBAdapter.getBluetoothLeScanner();
            if (mBLeScanner == null) {
                isScaning = false;
                return false;
            }
            mBLeScanner.startScan(mScanCallback);
            scannerCallBack.onStartScan();
            return true;
        }
    }

    /**
     * Follows the same steps as the plain start and passes the filters and settings on to the
     * platform scanner.
     */
    @TargetApi(21)
    public boolean startScan(List<ScanFilter> filters, ScanSettings settings, BleScanCallback
            scannerCallBack) {
        synchronized (this) {
            if (isScaning) {
                return false;
            }

            BluetoothAdapter mBAdapter = AlfredInitializer.getInstance().bluetoothAdapter;
            if (mBAdapter == null) {
                return false;
            }

            isScaning = true;
            this.mScannerCallBack = scannerCallBack;

            mBLeScanner = mBAdapter.getBluetoothLeScanner();
            if (mBLeScanner == null) {
                isScaning = false;
                return false;
            }
            mBLeScanner.startScan(filters, settings, mScanCallback);
            scannerCallBack.onStartScan();
            return true;
        }
    }

    public boolean stopScan(BleScanCallback scannerCallBack) {
        synchronized (this) {
            // Stopping while idle counts as success and does not call onStopScan.
            if (isScaning == false) {
                return true;
            }

            BluetoothAdapter mBAdapter = AlfredInitializer.getInstance().bluetoothAdapter;
            if (mBAdapter == null) {
                // Without an adapter the stop is refused and isScaning stays true.
                return false;
            }

            isScaning = false;
            // The callback passed here replaces the scan's listener and is the one told
            // onStopScan.
            this.mScannerCallBack = scannerCallBack;
            mBLeScanner.stopScan(mScanCallback);
            scannerCallBack.onStopScan();
            return true;
        }
    }

    /**
     * Deserialization and clone both return the singleton instead of a second object.
     */
    private Object readResolve() {
        return getInstance();
    }

    @Override
    public Object clone() {
        return getInstance();
    }

}
