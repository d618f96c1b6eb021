/*
 * Serves lock requests for one KdsLock through the task queue inherited from BaseLockSession. Each
 * request method first lets rejectIfNotReady end the call, then validates its arguments, schedules
 * a named task with its callback and arguments, and calls runTask. Invalid arguments fail the
 * callback with REQUEST_ILLEGAL_PARAMETER and schedule nothing. The two delete methods stage their
 * task's args first. When the key is not known locally or key schedules are not synced, they go
 * through inquireKeys instead of scheduling directly. access decides from validation and
 * checkConnectable whether to report connected, report failure or open a connection.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.ILockManager;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class KdsLockManager extends BaseLockSession implements ILockManager {

    public KdsLockManager(KdsLock lock,
                          ILockConnecter.IConnectCallback connectCallback,
                          ILockConnecter.INotifyCallback notifyCallback) {
        super(lock, connectCallback, notifyCallback);
    }

    @Override
    public void setOperation(AlfredCallback<Void, AlfredError> callback, String code) {
        // When rejectIfNotReady returns true the request ends here. The same guard opens every
        // request method except isConnected, access, disconnect and getAccessDevice.
        if (rejectIfNotReady(callback)) {
            return;
        }
        // Only codes accepted by isStrongPin are sent; any other code fails with
        // REQUEST_ILLEGAL_PARAMETER and nothing is queued.
        if (LockFrameUtils.isStrongPin(code)) {
            // The second schedule argument is null here; getConfig and syncRecords pass an empty
            // object of their callback's result type instead. The code is the only task argument.
            schedule(openLockRetryTask, null,
                    callback, code);
            runTask();
        } else if (callback != null) {
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
        }
    }

    @Override
    public void addLockCode(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType codeType, int codeIndex, String code) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // The index is checked against the code type before the type switch, so an illegal index
        // is logged and failed even for a type the switch would reject.
        if (lock.isLegalKeyIndex(codeType, codeIndex)) {
            int timeout;
            // Code types at ordinals 0 and 2 get a 30000 ms add timeout, ordinal 3 gets 5000 ms
            // but only for a code that passes isStrongPin, and every other type is rejected.
            switch (codeType.ordinal()) {
                case 0:
                case 2:
                    timeout = 30 * 1000;
                    break;
                case 3:
                    if (LockFrameUtils.isStrongPin(code)) {
                        timeout = 5 * 1000;
                    } else {
                        if (callback != null) {
                            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                        }
                        return;
                    }
                    break;
                default:
                    if (callback != null) {
                        callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                    }
                    return;
            }
            // All four task arguments go as decimal strings. For example, a type at ordinal 0 with
            // index 3 yields KdsLockKey's code type, "30000", "3" and the code.
            // BooleanResultCallback wraps the caller's callback together with this manager.
            schedule(setKeyInfoTask, null,
                    new BooleanResultCallback(this, callback),
                    String.valueOf(KdsLockKey.getCodeType(codeType)),
                    String.valueOf(timeout),
                    String.valueOf(codeIndex), code);
            runTask();
        } else {
            error("Illegal codeIndex %d!!!", codeIndex);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
        }
    }

    @Override
    public void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType codeType, int codeIndex, String start, String end, boolean[] weekends) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // This string form passes the weekday flags through unchanged.
        addKeySchedule(callback, codeType, codeIndex, start, end, weekends);
    }

    @Override
    public void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType codeType, int codeIndex, long start, long end) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // Times become decimal strings with no weekday flags. For example, start 1000 and end 2000
        // reach addKeySchedule as "1000" and "2000".
        addKeySchedule(callback, codeType, codeIndex, String.valueOf(start), String.valueOf(end), null);
    }

    @Override
    public void deleteLockCode(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType codeType, int codeIndex) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        if (lock.isLegalKeyIndex(codeType, codeIndex)) {
            // args are set before the branch, so the task carries them whether it is scheduled
            // here or handed to inquireKeys below.
            deleteKeyTask.args = new Object[]{KdsLockKey.getCodeType(codeType), codeIndex};
            // The lookup uses the source type, while the task args use the code type from
            // KdsLockKey.
            if (lock.pickUpKey(KdsLockKey.getSourceType(codeType), codeIndex) == null) {
                warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeIndex);
            } else if (lock.getLocalKeySchedules() == null) {
                warn("Should sync lock codes completely!! We will start to inquiry first ...");
            } else {
                schedule(deleteKeyTask, null, callback);
                runTask();
                return;
            }
            // Both warning branches fall through to here, passing the staged task and the callback
            // to inquireKeys.
            inquireKeys(codeType, deleteKeyTask, callback);
        } else {
            error("Illegal codeIndex %d!!!", codeIndex);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
        }
    }

    @Override
    public void deleteLockCodeSchedule(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType codeType, int codeIndex) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        if (lock.isLegalKeyIndex(codeType, codeIndex)) {
            // Same staging and inquiry rule as deleteLockCode, applied to deleteKeyScheduleTask.
            deleteKeyScheduleTask.args = new Object[]{KdsLockKey.getCodeType(codeType), codeIndex};
            if (lock.pickUpKey(KdsLockKey.getSourceType(codeType), codeIndex) == null) {
                warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeIndex);
            } else if (lock.getLocalKeySchedules() == null) {
                warn("Should sync lock codes completely!! We will start to inquiry first ...");
            } else {
                schedule(deleteKeyScheduleTask, null, callback);
                runTask();
                return;
            }
            inquireKeys(codeType, deleteKeyScheduleTask, callback);
        } else {
            error("Illegal codeIndex %d!!!", codeIndex);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
        }
    }

    @Override
    public void getLockCodes(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType codeType) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // The code type is passed boxed as an Integer, unlike the string arguments in addLockCode.
        // LockCodesResultCallback wraps the caller's callback with this manager.
        schedule(checkLockKeysTask, null,
                new LockCodesResultCallback(this, callback),
                Integer.valueOf(KdsLockKey.getCodeType(codeType)));
        runTask();
    }

    @Override
    public boolean isConnected() {
        // Only NONE_ERROR counts as connected; any other result, including CONNECTION_OCCUPIED,
        // gives false.
        AlfredError error = checkConnectable(lock.getDeviceID(), true);
        return error == AlfredError.NONE_ERROR;
    }

    @Override
    public void access() {
        // Parameter validation comes first, and a failure is reported without checking the
        // connection. All outcomes are reported only when connectCallback is non-null.
        AlfredError error = validateLockParams(true);
        if (error != AlfredError.NONE_ERROR) {
            if (connectCallback != null) {
                connectCallback.onConnectFailed(resolveLock(true), error);
            }
        } else {
            error = checkConnectable(lock.getDeviceID(), true);
            if (error == AlfredError.NONE_ERROR) {
                if (connectCallback != null) {
                    connectCallback.onConnected(resolveLock(true));
                }
            } else if (error == AlfredError.CONNECTION_OCCUPIED) {
                if (connectCallback != null) {
                    connectCallback.onConnectFailed(resolveLock(true), error);
                }
            } else {
                // Any other connectability error leads to a fresh connection attempt, described by
                // a DeviceInfo built from the lock.
                connectLock(new DeviceInfo(lock));
            }
        }
    }

    @Override
    public void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean restore) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // The map is created on first use and emptied on every call, so the read starts with no
        // extra entries. restore is passed boxed.
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }
        extraInfo.clear();
        schedule(readBaseInfoTask, new AlfredLockInfo(), callback, Boolean.valueOf(restore));
        runTask();
    }

    @Override
    @SafeVarargs
    public final <V> void setConfig(AlfredCallback<Void, AlfredError> callback, AlfredLock.RequestConfig config, V... values) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // Null or empty values skip the switch and fail below. Each matching case schedules and
        // returns, while a type mismatch breaks out to that same failure.
        if (values != null && values.length != 0) {
            switch (config.ordinal()) {
                case 0:
                    if (values[0] instanceof Boolean) {
                        schedule(setBackLockTask, null, callback, (Boolean) values[0]);
                        runTask();
                        return;
                    }
                    break;
                case 1:
                    if (values[0] instanceof Boolean) {
                        schedule(setManualLockTask, null, callback, (Boolean) values[0]);
                        runTask();
                        return;
                    }
                    break;
                case 2:
                    if (values[0] instanceof Boolean) {
                        schedule(setAwayModeTask, null, callback, (Boolean) values[0]);
                        runTask();
                        return;
                    }
                    break;
                case 3:
                    if (values[0] instanceof Boolean) {
                        schedule(setPowerSaveModeTask, null, callback, (Boolean) values[0]);
                        runTask();
                        return;
                    }
                    break;
                case 4:
                    // Ordinal 4 needs two strings. The first, the current password, may be a strong
                    // PIN or the literal "12345678". The second, the new password, must be a strong
                    // PIN.
                    if (values.length >= 2
                            && values[0] instanceof String
                            && (LockFrameUtils.isStrongPin((String) values[0]) || TextUtils.equals((String) values[0], "12345678"))
                            && values[1] instanceof String
                            && LockFrameUtils.isStrongPin((String) values[1])) {
                        // For example, ("12345678", a new strong PIN) is accepted. A new password
                        // of "12345678" passes only if isStrongPin accepts it.
                        schedule(changeMasterCodeTask, null, callback, (String) values[0], (String) values[1]);
                        runTask();
                        return;
                    }
                    break;
                case 5:
                    if (values[0] instanceof AlfredLockInfo.Voice) {
                        schedule(setVoiceTask, null, callback, (AlfredLockInfo.Voice) values[0]);
                        runTask();
                        return;
                    }
                    break;
                case 6:
                    if (values[0] instanceof AlfredLockInfo.Language) {
                        schedule(setLanguageTask, null, callback, (AlfredLockInfo.Language) values[0]);
                        runTask();
                        return;
                    }
                    break;
                case 7:
                    // Ordinal 7 uses no value, yet it still needs at least one because of the
                    // length check above.
                    schedule(setTimeTask, null, callback, new Void[0]);
                    runTask();
                    return;
                default:
                    break;
            }
        }
        // Reached for a null or empty values array, an unmatched ordinal, or a value of the wrong
        // type or count.
        if (callback != null) {
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
        }
    }

    @Override
    public void setOperation(AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // The operation is passed on without validation, unlike the code-based overload, which
        // uses openLockRetryTask.
        schedule(openOrCloseLockTask, null, callback, operation);
        runTask();
    }

    @Override
    public void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        if (rejectIfNotReady(callback)) {
            return;
        }
        // As getConfig passes a new AlfredLockInfo, an empty list of the callback's result type is
        // passed as the second argument.
        schedule(fetchRecordsTask, new ArrayList<AlfredLockRecord>(), callback, new Void[0]);
        runTask();
    }

    @Override
    public void disconnect() {
        // Disconnects directly, without the readiness guard or the task queue.
        connectionManager.disconnect();
    }

    @Override
    public AlfredLock getAccessDevice() {
        return resolveLock(true);
    }
}
