/*
 * Base for connections opened from a stored KdsLock. Before a request, it checks that no task is
 * pending, that the lock's details and keys are present, and that the device can be connected.
 * Lock events from the BLE layer go to the app's connect and notify callbacks. Each event carries
 * the AlfredLock that DeviceStoreProxy holds for this device ID.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockRecord;

/**
 * Some operations take Lock Object as parameter, they all extends from this class
 * because they share same behaviour like "validateLock"
 */
public abstract class LockConnection extends BaseLockConnection {
    public ILockConnecter.IConnectCallback connectCallback;
    public ILockConnecter.INotifyCallback notifyCallback;

    public KdsLock lock;

    /**
     * The lock must be non-null, since its device ID is read for the base connection before
     * anything else.
     */
    public LockConnection(KdsLock lock, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyCallback) {
        super(lock.getDeviceID());
        this.lock = lock;
        this.connectCallback = connectCallback;
        this.notifyCallback = notifyCallback;
    }

    /**
     * Returns true after reporting the reason to the callback when the request must not proceed.
     * Checks run in order: busy task, lock parameters with gateway data required, then
     * checkConnectable. The first failure wins. Example: a connection with a pending task gets
     * CONNECTION_BUSYING without its keys being checked.
     */
    public final <T> boolean rejectIfNotReady(AlfredCallback<T, AlfredError> callback) {
        AlfredError error = task != null ? AlfredError.CONNECTION_BUSYING : validateLockParams(true);
        if (error == AlfredError.NONE_ERROR) {
            error = checkConnectable(lock.getDeviceID(), true);
        }
        if (error != AlfredError.NONE_ERROR) {
            if (callback != null) {
                callback.onFail(error);
            }
            return true;
        }
        return false;
    }

    /**
     * Requires detail flag DETAIL_NORMAL, a non-empty device ID and MAC, and a non-empty
     * password1. With connectGw true, systemId and password2 must also be non-empty, otherwise
     * ACCESS_DATA_MISSING is returned.
     */
    public final AlfredError validateLockParams(boolean connectGw) {
        if (lock == null || lock.getDetailFlag() != KdsLock.DETAIL_NORMAL) {
            return AlfredError.REQUEST_ILLEGAL_PARAMETER;
        }
        if (!TextUtils.isEmpty(lock.getDeviceID())
                && !TextUtils.isEmpty(lock.getMac())) {
            if (lock.getExt().getPassword1().length == 0) {
                return AlfredError.PASSWORD1_MISSING;
            } else if (connectGw && (lock.getExt().getSystemID().length == 0 || lock.getExt().getPassword2().length == 0)) {
                return AlfredError.ACCESS_DATA_MISSING;
            } else {
                return AlfredError.NONE_ERROR;
            }
        } else {
            return AlfredError.REQUEST_ILLEGAL_PARAMETER;
        }
    }

    @Override
    public final void onRecordReceived(KdsLockRecord record) {
        if (notifyCallback != null) {
            notifyCallback.onRecived(resolveLock(false), new AlfredLockRecord(record));
        }
    }

    /**
     * With update true, rebuilds the AlfredLock from the KdsLock and stores it in
     * DeviceStoreProxy. With false, it only reads what the store already holds for this device ID.
     */
    public final AlfredLock resolveLock(boolean update) {
        if (update) {
            AlfredLock alfredLock = lock.getAlfredLock();
            DeviceStoreProxy.getInstance().addLock(alfredLock);
            return alfredLock;
        } else {
            return DeviceStoreProxy.getInstance().findLock(lock.getDeviceID());
        }
    }

    @Override
    public final void onLockError(DeviceInfo info, AlfredError error) {
        if (connectCallback != null) {
            connectCallback.onConnectFailed(resolveLock(false), error);
        }
    }

    @Override
    public final void onLockConnected(DeviceInfo info) {
        if (connectCallback != null) {
            connectCallback.onConnected(resolveLock(false));
        }
    }


    @Override
    public final void onLockDisconnected(DeviceInfo info) {
        if (connectCallback != null) {
            connectCallback.onDisconnected(resolveLock(false));
        }
    }

    /**
     * A state change is reported to the app as a connection in update mode.
     */
    @Override
    public final void onLockStateChanged(DeviceInfo info) {
        if (connectCallback != null) {
            connectCallback.onConnectedUpdateMode(resolveLock(false));
        }
    }

}
