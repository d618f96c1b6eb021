/*
 * Registers a scanned BLE device as a door lock. register checks, in order, that a device exists,
 * that it is pairable, that a master code is present and that the device can be connected, and
 * only the first failing check is reported. If every check passes, the inherited initCallback task
 * is scheduled with an empty AlfredLockAccessData as its result and the master code as its
 * argument, then run. The listener finally gets either an error for the device ID or a DOOR_LOCK
 * binder device with the filled access data.
 */
package com.elrifen.library.lock;

import android.content.Context;
import android.text.TextUtils;

import com.elrifen.library.ILockBinder;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockAccessData;
import com.elrifen.library.model.DeviceType;

/**
 * Performs the device binding procedure.
 *
 */
public class LockBinder extends LockPairingTask implements ILockBinder {
    /**
     * Can be null because every listener call is guarded, in which case register reports nothing.
     */
    public ILockBinder.IListener listener;

    public LockBinder(Context applicationContext, AlfredBleDevice scannedDevice, IListener iListener) {
        super(scannedDevice);
        this.listener = iListener;
    }

    @Override
    public void register(final String masterCode) {
        if (device == null) {
            if (listener != null) {
                // No device ID is available here, so the error is reported with a null ID.
                listener.onRegisterError(null, AlfredError.ILLEGAL_DEVICE);
            }
            return;
        }

        if (!device.isPairable()) {
            if (listener != null) {
                listener.onRegisterError(device.getDeviceID(), AlfredError.PAIRED_BY_OTHERS);
            }
            return;
        }

        // TextUtils.isEmpty rejects both null and the empty string.
        if (TextUtils.isEmpty(masterCode)) {
            if (listener != null) {
                listener.onRegisterError(device.getDeviceID(), AlfredError.INCORRECT_MASTERCODE);
            }
            return;
        }

        // Check that the device can be connected
        AlfredError error = checkConnectable(device.getDeviceID(), false);
        if (error != AlfredError.NONE_ERROR) {
            if (listener != null) {
                listener.onRegisterError(device.getDeviceID(), error);
            }
            return;
        }

        schedule(initCallback, new AlfredLockAccessData(), new AlfredCallback<AlfredLockAccessData, AlfredError>() {
            @Override
            public void onFail(AlfredError error) {
                if (listener != null) {
                    listener.onRegisterError(device.getDeviceID(), error);
                }
            }

            @Override
            public void onSucc(AlfredLockAccessData data) {
                if (listener != null) {
                    listener.onRegisterSuccess(new AlfredBinderDevice(device.getDeviceID(), DeviceType.DOOR_LOCK), data);
                }
            }
        }, masterCode);
        // Starts the task that the schedule call above has just registered.
        runTask();
    }
}
