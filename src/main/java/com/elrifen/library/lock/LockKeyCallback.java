/*
 * Handles the result of a lock key inquiry for LockKeyManager. A failure is passed on to the
 * owner's manager. A success turns the key list into the manager's keySchedules, then posts its
 * syncKeysTask with the arguments given at construction. Progress reports are ignored.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device.LockInquiry;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;
import java.util.List;

public class LockKeyCallback implements LockInquiry.InquiryCallback {

    public final LockKeyManager.InquiryTask owner;

    public final Integer[] arguments;

    public LockKeyCallback(LockKeyManager.InquiryTask owner, Integer[] arguments) {
        this.owner = owner;
        this.arguments = arguments;
    }

    @Override
    public void onProgress(int progress, int total) {

    }

    @Override
    public void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        owner.manager.fail(error);
    }

    @Override
    public void onSucc(Object o) {
        // Example: five keys where the third has index 255 become [k0, k1, null, k3, k4], while a
        // list of four keys sets keySchedules to null. Either way the schedules are logged and the
        // sync task is still posted.
        List<KdsLockKey> keys = (List<KdsLockKey>) o;
        KdsLockKey[] keysArray = new KdsLockKey[keys.size()];
        Arrays.fill(keysArray, null);
        LockKeyManager manager = owner.manager;
        keysArray = keys.toArray(keysArray);
        // Only a set of exactly five keys is kept; entries with index 255 are left null
        if (keysArray != null && keysArray.length == 5) {
            KdsLockKey[] validKeys = new KdsLockKey[keysArray.length];
            Arrays.fill(validKeys, null);
            for (int i = 0; i < keysArray.length; i++) {
                KdsLockKey key = keysArray[i];
                if (key != null && key.getIndex() != 255) {
                    validKeys[i] = keysArray[i];
                }
            }
            manager.keySchedules = validKeys;
        } else {
            manager.keySchedules = null;
        }
        manager.trace("## %s", LockFrameUtils.formatKeys(manager.keySchedules, manager.timeZone));
        manager.postTask(manager.syncKeysTask, arguments);
    }
}
