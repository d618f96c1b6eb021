/*
 * Applies the outcome of a key sync to the session's cached key list. A failure makes the session
 * fail with REQUEST_FAILED. On success, ML2 devices replace keys of the first code's source type,
 * while other devices add increasedKeys, remove decreasedKeys and re-sort the list. Both success
 * paths then continue with syncKeySchedules.
 */
package com.elrifen.library.lock;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;

import java.util.Iterator;

public class KeySyncCallback extends CloudCallback {
    public final BaseLockSession.KeySyncTask parent;
    public final Integer[] codes;

    public KeySyncCallback(BaseLockSession.KeySyncTask parent, Integer[] codes) {
        this.parent = parent;
        this.codes = codes;
    }

    @Override
    public void onFail(Object error) {
        parent.session.fail(AlfredError.REQUEST_FAILED);
    }

    @Override
    public void onSucc(Object response) {
        BaseLockSession session = parent.session;
        // Only the first code decides the source type, so codes must hold at least one element.
        int type = KdsLockKey.getSourceType(codes[0]);
        if (session.lock.isDeviceML2()) {
            session.replaceKeys(type);
        } else {
            for (KdsLockKey key : session.increasedKeys) {
                session.lock.getExt().getKeys().add(key);
            }
            for (KdsLockKey key : session.decreasedKeys) {
                // Each decreased key gets a fresh iterator, so every equal entry in the cached
                // list is removed, not just the first.
                Iterator<KdsLockKey> iterator = session.lock.getExt().getKeys().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(key)) {
                        iterator.remove();
                    }
                }
            }
            session.lock.getExt().sortKeys();
        }
        BaseLockSession.syncKeySchedules(parent.session);
    }
}
