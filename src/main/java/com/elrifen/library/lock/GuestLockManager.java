/*
 * Implements the guest-mode lock operations on top of LockKeyManager. Most public requests follow
 * the same sequence: rejectIfBusy, then argument checks, then queueing a task with its arguments
 * through startRequest or startRequestWithData, then runTask to start it. Calls that return data
 * also queue an empty result object for the task to fill. access is different: it puts a
 * connection task straight into the shared task field and reports CONNECTION_BUSYING when that
 * field is already set. The two delete methods queue directly only when the key is cached and the
 * model is ML2 or keySchedules is set; otherwise they hand off to inquireThenRun.
 */
package com.elrifen.library.lock;

import com.elrifen.library.IGuestLockManager;
import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.VerifyLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Lock manager for <strong>guest mode</strong>.
 */
public final class GuestLockManager extends LockKeyManager implements IGuestLockManager {
    /**
     * Passes every argument unchanged to LockKeyManager; guest mode adds no state of its own.
     */
    public GuestLockManager(String serial, String alias, TimeZone timeZone, String accessToken, VerifyLevel level, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyCallback) {
        super(serial, alias, timeZone, accessToken, level, connectCallback, notifyCallback);
    }

    @Override
    public void access() {
        AlfredError error = AlfredError.NONE_ERROR;
        // A non-null task is the only condition that turns the result into CONNECTION_BUSYING.
        if (task != null) {
            error = AlfredError.CONNECTION_BUSYING;
        }
        if (error != AlfredError.NONE_ERROR) {
            if (connectCallback != null) {
                // No device info is passed because no connection attempt was made.
                connectCallback.onConnectFailed(null, error);
            }
        } else {
            // Setting task here is what makes a second access call fail as busy until the field is
            // cleared.
            task = new ThreadedTask<>(connectTask, new LockConnectCallback(this));
            runTask();
        }
    }

    @Override
    public void disconnect() {
        connectionManager.disconnect();
    }

    @Override
    public boolean isConnected() {
        // True only when checkConnectable returns NONE_ERROR for the current deviceId.
        return checkConnectable(deviceId, true) == AlfredError.NONE_ERROR;
    }

    @Override
    public void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean isForceRequest) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // The fresh AlfredLockInfo is the container the task fills, and the force flag travels as
        // a one-element Boolean array.
        startRequestWithData(checkConnectedTask, new AlfredLockInfo(), callback, new Boolean[]{isForceRequest});
        runTask();
    }

    @Override
    public void setLevel(VerifyLevel level) {
        this.verifyLevel = level;
    }

    @Override
    public VerifyLevel getLevel() {
        return this.verifyLevel;
    }

    @Override
    public void setOperation(AlfredCallback<Void, AlfredError> callback, String pin) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // Only PINs that LockFrameUtils.isStrongPin accepts are queued; any other value fails with
        // REQUEST_ILLEGAL_PARAMETER.
        if (!LockFrameUtils.isStrongPin(pin)) {
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
        } else {
            startRequest(setPinTask, callback, new String[]{pin});
            runTask();
        }
    }

    @Override
    public void setOperation(AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // The operation is not checked here and is passed as a one-element array.
        startRequest(operateLockTask, callback, new AlfredLock.Operation[]{operation});
        runTask();
    }

    @Override
    public void getLockCodes(AlfredCallback<List<AlfredLockCode>, AlfredError> callback, AlfredLock.CodeType codeType) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // The code type is converted to its numeric form for the request, and the task fills the
        // empty list.
        startRequestWithData(checkKeysTask, new ArrayList<>(), callback, new Integer[]{KdsLockKey.getCodeType(codeType)});
        runTask();
    }

    @Override
    public void addLockCode(AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType codeType, int codeId, String code) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // Despite the name, the value is in milliseconds: ordinals 0 and 2 give 30 * 1000 = 30000
        // and ordinal 3 gives 5000.
        int maxSecond;
        switch (codeType.ordinal()) {
            case 0:
            case 2:
                maxSecond = 30 * 1000;
                break;
            // Ordinal 3 is the only type whose code must pass isStrongPin before being sent.
            case 3:
                if (!LockFrameUtils.isStrongPin(code)) {
                    if (callback != null) {
                        callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                    }
                    return;
                }
                maxSecond = 5 * 1000;
                break;
            // Any other ordinal is refused with REQUEST_ILLEGAL_PARAMETER and nothing is queued.
            default:
                if (callback != null) {
                    callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                }
                return;
        }
        // All four arguments are sent as strings in this order: numeric code type, time limit, id,
        // code. For example, ordinal 2 with id 4 sends its numeric type, "30000", "4" and the
        // code.
        startRequestWithData(addKeyTask, new AlfredLockCode(codeType, codeId), callback,
                new String[]{String.valueOf(KdsLockKey.getCodeType(codeType)), String.valueOf(maxSecond), String.valueOf(codeId), code});
        runTask();
    }

    @Override
    public void deleteLockCode(final AlfredCallback<Void, AlfredError> callback, final AlfredLock.CodeType codeType, final int codeId) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // The arguments are stored on the shared task before the lookup, so the direct path and
        // inquireThenRun both send the same values.
        deleteKeyTask.args = new Object[]{KdsLockKey.getCodeType(codeType), codeId};
        // The lookup uses the source type, while the request arguments use the code type.
        KdsLockKey key = pickUpKey(KdsLockKey.getSourceType(codeType), codeId);
        if (key == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeId);
        } else if (AlfredLockModel.isDeviceML2(deviceName) || keySchedules != null) {
            startRequest(deleteKeyTask, callback);
            runTask();
            return;
        } else {
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
        }
        // Reached for both the missing-key case and the unsynced-schedules case; the null third
        // argument carries no extra data.
        inquireThenRun(codeType, deleteKeyTask, null, callback);
    }

    @Override
    public void deleteLockCodeSchedule(final AlfredCallback<Void, AlfredError> callback, final AlfredLock.CodeType codeType, final int codeId) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // Follows the same path as deleteLockCode, but uses the schedule-deletion task.
        deleteKeyScheduleTask.args = new Object[]{KdsLockKey.getCodeType(codeType), codeId};
        KdsLockKey key = pickUpKey(KdsLockKey.getSourceType(codeType), codeId);
        if (key == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeId);
        } else if (AlfredLockModel.isDeviceML2(deviceName) || keySchedules != null) {
            startRequest(deleteKeyScheduleTask, callback);
            runTask();
            return;
        } else {
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
        }
        inquireThenRun(codeType, deleteKeyScheduleTask, null, callback);
    }

    @Override
    public void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType codeType, int codeId, long startTime, long endTime) {
        if (rejectIfBusy(callback)) {
            return;
        }
        // The numeric times become decimal strings, and null weekdays select the non-weekly form
        // of the schedule.
        addLockCodeSchedule(callback, codeType, codeId, String.valueOf(startTime), String.valueOf(endTime), null);
    }

    @Override
    public void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType codeType, int codeId, String startTime, String endTime, boolean[] weekDays) {
        if (rejectIfBusy(callback)) {
            return;
        }
        addLockCodeSchedule(callback, codeType, codeId, startTime, endTime, weekDays);
    }

    @Override
    public void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> recordsCallback) {
        if (rejectIfBusy(recordsCallback)) {
            return;
        }
        // The task collects records into the empty list, and Void[0] means the task takes no
        // arguments.
        startRequestWithData(connectCheckTask, new ArrayList<>(), recordsCallback, new Void[0]);
        runTask();
    }
}
