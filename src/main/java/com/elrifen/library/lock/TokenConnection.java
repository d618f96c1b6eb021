/*
 * Base for connections that open a lock from a shared token string instead of a stored lock
 * record. validateToken parses and verifies the token once and caches the keys in a SimpleLock. At
 * verify level HIGH, it rechecks expiry on each later call. startRequest and startRequestWithData
 * store the work as a ThreadedTask in task, which rejectIfBusy uses to refuse overlapping
 * requests. Lock events reach the app callbacks with a null lock, because no AlfredLock is held
 * here.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;
import android.util.Base64;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.business.model.SimpleLock;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.crypto.TokenCrypto;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.VerifyLevel;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * Some method takes a token as parameter, they all extends from this class
 * because they share same behaviour like "validateToken"
 */
public abstract class TokenConnection extends BaseLockConnection {

    public final String deviceId;
    public final String deviceName;
    public final TimeZone timeZone;
    public final ILockConnecter.IConnectCallback connectCallback;
    public final ILockConnecter.INotifyCallback notifyCallback;

    public final String token;
    public VerifyLevel verifyLevel;

    /**
     * Null until validateToken succeeds; then it holds the keys and time zone taken from the
     * token.
     */
    public SimpleLock lock;
    /**
     * Expiry from the token, compared with millisecond clock values at verify level HIGH.
     */
    public long expireTime;

    public TokenConnection(String deviceId, String deviceName, TimeZone timeZone, String token, VerifyLevel verifyLevel, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyCallback) {
        super(deviceId);
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.timeZone = timeZone;
        this.token = token;
        this.connectCallback = connectCallback;
        this.notifyCallback = notifyCallback;
        this.lock = null;
        this.verifyLevel = verifyLevel;
    }

    /**
     * Returns true after handing CONNECTION_BUSYING to the callback, or false when no task is
     * stored.
     */
    public final <T> boolean rejectIfBusy(AlfredCallback<T, AlfredError> callback) {
        // if there's already a task running, then refuse to continue calling.
        AlfredError error = task != null ? AlfredError.CONNECTION_BUSYING : AlfredError.NONE_ERROR;
        if (error != AlfredError.NONE_ERROR) {
            if (callback != null) {
                callback.onFail(error);
            }
            return true;
        }
        return false;
    }

    /**
     * Stores a task to run with its parameters.
     *
     * @param task     task to run.
     * @param callback receives the task's result.
     * @param params   parameters to task.
     */
    @SafeVarargs
    public final <P> void startRequest(VarargsTask<P> task, AlfredCallback<Void, AlfredError> callback, P... params) {
        // A null or empty params list leaves task.args as it was instead of clearing it.
        if (params != null && params.length > 0) {
            task.args = params;
        }

        // Storing the task is what makes rejectIfBusy turn away later calls. No data travels with
        // this variant.
        this.task = new ThreadedTask<>(task, null, callback);
    }

    @SafeVarargs
    public final <P, T> void startRequestWithData(VarargsTask<P> task, T data, AlfredCallback<T, AlfredError> callback, P... params) {
        if (params != null && params.length > 0) {
            task.args = params;
        }

        // Like startRequest, but the ThreadedTask also carries data for the typed callback.
        this.task = new ThreadedTask<>(task, data, callback);
    }

    //用Token.中的expiredTime时间是否过期来判断是否失效
    public final AlfredError validateToken() {
        // With no lock cached yet, the token is fully parsed and verified. With a cached lock,
        // only the HIGH-level expiry check runs again. Any exception while parsing, such as bad
        // Base64, a non-numeric expiry or a null timeZone, maps to ACCESS_DATA_MISSING.
        if (TextUtils.isEmpty(deviceId)) {
            return AlfredError.REQUEST_ILLEGAL_PARAMETER;
        } else if (lock == null) {
            // check token exists
            if (TextUtils.isEmpty(token)) {
                return AlfredError.REQUEST_ILLEGAL_PARAMETER;
            } else {
                try {
                    String lockInfo, sign, password1, password2, systemId;

                    trace("--------------------- parse token string ---------------------");
                    // The token is two dot-separated parts, URL-safe Base64 lock info and its
                    // signature. Parts after the second are ignored.
                    String[] parts = token.split("\\.");
                    if (parts.length < 2) {
                        return AlfredError.ACCESS_DATA_MISSING;
                    }

                    lockInfo = new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8);
                    sign = parts[1];
                    trace("Text verify      : %s", sign);

                    // The signature must equal HMAC-SHA256 of the decoded lock info, keyed with
                    // the guest token. A token signed with another guest key fails here.
                    String confirmSign = TokenCrypto.hmacSha256(AlfredInitializer.getInstance().getGuestToken(), lockInfo);
                    trace("Test sign result : %s", confirmSign);
                    if (!TextUtils.equals(sign, confirmSign)) {
                        error("Verify token failed!!!");
                        return AlfredError.ACCESS_DATA_MISSING;
                    }

                    // Decoded lock info holds password1, password2, system ID and expiry time,
                    // dot-separated. Extra fields are ignored.
                    parts = lockInfo.split("\\.");
                    if (parts.length < 4) {
                        return AlfredError.ACCESS_DATA_MISSING;
                    }

                    password1 = parts[0];
                    password2 = parts[1];
                    systemId = parts[2];
                    trace("SystemID     : %s", systemId);
                    if (TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2) || TextUtils.isEmpty(systemId)) {
                        return AlfredError.ACCESS_DATA_MISSING;
                    }
                    // Kept in the field so that the cached-lock branch can recheck expiry without
                    // parsing again.
                    expireTime = Long.parseLong(parts[3]);
                    trace("Expire time  : %s", expireTime);

                    // Expiry is enforced only at HIGH. Network time comes first, and 0 means none
                    // was available. The device clock is then used only while automatic time is
                    // enabled, otherwise SYSTEM_TIME_TAMPERING is returned. Example: expireTime
                    // 5000 against a clock of 6000 gives ACCESS_DATA_EXPIRED.
                    if (verifyLevel == VerifyLevel.HIGH) {
                        long currentTimeMillis = ByteCodec.getNetworkTime();
                        if(currentTimeMillis == 0L){
                            if(!ByteCodec.isAutoTimeEnabled())return AlfredError.SYSTEM_TIME_TAMPERING;
                            currentTimeMillis = System.currentTimeMillis();
                        }
                        trace("Timestamp    : %d", currentTimeMillis);
                        if (expireTime < currentTimeMillis ) {
                            return AlfredError.ACCESS_DATA_EXPIRED;
                        }
                    }


                    // The lock is built only after every check passes, so a failed validation
                    // leaves lock null and the next call parses the token again.
                    lock = new SimpleLock();
                    lock.setPassword1(password1);
                    lock.setPassword2(password2);
                    lock.setSystemID(systemId);
                    lock.setTimeZone(timeZone.getID());

                } catch (Exception e) {
                    return AlfredError.ACCESS_DATA_MISSING;
                }
            }
        }else if(verifyLevel == VerifyLevel.HIGH){
            // On the cached-lock path, the same clock choice is applied to the stored expireTime,
            // so a token can expire while this connection object is still alive.
            long currentTimeMillis = ByteCodec.getNetworkTime();
            if(currentTimeMillis == 0L){
                if(!ByteCodec.isAutoTimeEnabled())return AlfredError.SYSTEM_TIME_TAMPERING;
                currentTimeMillis = System.currentTimeMillis();
            }
            trace("Timestamp    : %d", currentTimeMillis);
            trace("Expire time  : %s", expireTime);
            if (expireTime < currentTimeMillis) {
                return AlfredError.ACCESS_DATA_EXPIRED;
            }

        }
        return AlfredError.NONE_ERROR;
    }

    @Override
    public final void onRecordReceived(KdsLockRecord record) {
        // Records are passed on with a null lock, since this connection holds no AlfredLock.
        if (notifyCallback != null) {
            notifyCallback.onRecived(null, new AlfredLockRecord(record));
        }
    }


    @Override
    public final void onLockError(DeviceInfo info, AlfredError error) {
        if (connectCallback != null) {
            connectCallback.onConnectFailed(null, error);
        }
    }

    @Override
    public final void onLockConnected(DeviceInfo info) {
        if (connectCallback != null) {
            connectCallback.onConnected(null);
        }
    }

    @Override
    public final void onLockDisconnected(DeviceInfo info) {
        if (connectCallback != null) {
            connectCallback.onDisconnected(null);
        }
    }

    @Override
    public final void onLockStateChanged(DeviceInfo info) {
        if (connectCallback != null) {
            connectCallback.onConnectedUpdateMode(null);
        }
    }

}
