/*
 * Handles the cloud's answer to a lock binding during pairing. On success it stores the bind token
 * with the returned bean and re-registers the lock in the delegate's list under its new did. When
 * the same lock is connected, it copies the saved connection details onto the live transceiver
 * device and rebuilds the authenticator keys, keeping the secondary key. It then moves to the next
 * step. A cloud failure is reported as REQUEST_FAILED instead of the cloud error.
 */
package com.elrifen.library.lock;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;

public class LockSyncCallback extends CloudCallback {

    public final KdsLockBean bean;
    public final LockPairingTask.SyncStep step;

    public LockSyncCallback(LockPairingTask.SyncStep step, KdsLockBean bean) {
        this.step = step;
        this.bean = bean;
    }

    @Override
    public void onFail(Object obj) {
        CloudError error = (CloudError) obj;
        step.owner.postErrorTask(AlfredError.REQUEST_FAILED);
    }

    @Override
    public void onSucc(Object obj) {
        // /v1/bind answers the bind token, a string; it is stored with the cloud's device bean.
        step.owner.lockManager.addDevice(new AlfredBleBinder((String) obj).getRawData(), bean);
        String did = step.owner.lock.getDid();
        // The old did is removed before setDid replaces it; afterwards the stale entry could no
        // longer be found by did.
        step.owner.lockManager.delegate.removeKdsLock(did);
        step.owner.lock.setDid(bean.getDid());
        step.owner.lockManager.delegate.getKdsLocks().add(step.owner.lock);
        // 更新本地的连接信息
        BleManager bleManager = step.owner.connectionManager;
        DeviceInfo bleLock = step.owner.lock.getBleLock();
        if (!bleManager.isConnected()) {
            bleManager.error("Lock is not connected, skip!");
        } else if (bleManager.transceiver.device.mac.equalsIgnoreCase(bleLock.mac)) {
            // Fields are copied into the existing object instead of replacing it, so code that
            // holds transceiver.device sees the new values.
            DeviceInfo current = bleManager.transceiver.device;
            current.did = bleLock.did;
            current.deviceId = bleLock.deviceId;
            current.mac = bleLock.mac;
            current.platform = bleLock.platform;
            current.timeZone = bleLock.timeZone;
            current.systemId = bleLock.systemId;
            current.password1 = bleLock.password1;
            current.password2 = bleLock.password2;
            current.reportApi = bleLock.reportApi;
            // keep the secondary key across the key reset
            KeyHolder keyHolder = bleManager.authenticator;
            byte[] secondaryKey = keyHolder.secondaryKey;
            keyHolder.clear();
            // The new session key is password1 and the lock key is password2; a null or empty
            // password2 leaves the lock key unset after clear.
            bleManager.authenticator.setSessionKey(bleLock.password1);
            byte[] lockKey = bleLock.password2;
            if (lockKey != null && lockKey.length > 0) {
                bleManager.authenticator.setLockKey(lockKey);
            }
            if (secondaryKey != null) {
                KeyHolder holder = bleManager.authenticator;
                // An empty saved key is not restored. A non-empty one is copied into a fresh
                // array, not shared.
                if (secondaryKey.length != 0) {
                    holder.secondaryKey = new byte[secondaryKey.length];
                    System.arraycopy(secondaryKey, 0, holder.secondaryKey, 0, secondaryKey.length);
                    ByteCodec.bytesToHex(holder.secondaryKey);
                }
            }
        } else {
            bleManager.error("MacAddress is missmatch, skip!");
        }
        // Runs whether or not the live connection was updated.
        step.owner.nextStep();
    }
}
