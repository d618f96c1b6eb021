/*
 * Routes device events to registered sessions whose name equals the event's device id. Sessions
 * are held in a process-wide list of weak references. register replaces any entry with the same
 * name. Each dispatch method walks the list under its lock, drops references that have been
 * cleared, and either calls the matching session callback or, for records, posts to the
 * connection's recordDispatcher.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.model.AlfredError;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class LockEventDispatcher extends BaseComponent {

    /**
     * The list is static, so all dispatcher instances share it. A synchronized list does not make
     * iteration atomic, so every method also locks the list itself. An entry disappears once its
     * SessionInfo is no longer strongly held anywhere else.
     */
    public static final List<WeakReference<SessionInfo>> listeners =
            Collections.synchronizedList(new LinkedList<WeakReference<SessionInfo>>());

    public void register(SessionInfo sessionInfo) {
        synchronized (listeners) {
            // Drop cleared references and any earlier entry registered under the same name
            Iterator<WeakReference<SessionInfo>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                SessionInfo ref = iterator.next().get();
                // Registering name "A" twice leaves only the second entry, and the same pass
                // removes cleared references.
                if (ref == null || TextUtils.equals(ref.name, sessionInfo.name)) {
                    iterator.remove();
                }
            }
            // The new entry is appended only after pruning, so it is never removed by its own
            // pass.
            listeners.add(new WeakReference<>(sessionInfo));
        }
    }

    public void dispatchLockRecord(String deviceId, KdsLockRecord lockRecord) {
        synchronized (listeners) {
            Iterator<WeakReference<SessionInfo>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                SessionInfo ref = iterator.next().get();
                if (ref == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(ref.name, deviceId)) {
                    // The marker is expected to be a BaseLockConnection. The record is posted as a
                    // one-element array rather than being handled on this thread.
                    BaseLockConnection connection = (BaseLockConnection) ref.marker;
                    connection.postTask(connection.recordDispatcher, new KdsLockRecord[]{lockRecord});
                }
            }
        }
    }

    public void dispatchError(DeviceInfo deviceInfo, AlfredError error) {
        synchronized (listeners) {
            Iterator<WeakReference<SessionInfo>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                SessionInfo ref = iterator.next().get();
                if (ref == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(ref.name, deviceInfo.deviceId)) {
                    // Session callbacks run synchronously on the caller's thread while the
                    // listeners lock is held.
                    ref.session.onConnectFailed(deviceInfo, error);
                }
            }
        }
    }

    public void dispatchResult(DeviceInfo deviceInfo) {
        synchronized (listeners) {
            Iterator<WeakReference<SessionInfo>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                SessionInfo ref = iterator.next().get();
                if (ref == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(ref.name, deviceInfo.deviceId)) {
                    // Every live entry whose name matches is notified, not only the first one
                    // found.
                    ref.session.onConnected(deviceInfo);
                }
            }
        }
    }

    public void dispatchUpdate(DeviceInfo deviceInfo) {
        synchronized (listeners) {
            Iterator<WeakReference<SessionInfo>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                SessionInfo ref = iterator.next().get();
                if (ref == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(ref.name, deviceInfo.deviceId)) {
                    ref.session.onConnectedUpdateMode(deviceInfo);
                }
            }
        }
    }

    public void dispatchFinish(DeviceInfo deviceInfo) {
        synchronized (listeners) {
            Iterator<WeakReference<SessionInfo>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                SessionInfo ref = iterator.next().get();
                if (ref == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(ref.name, deviceInfo.deviceId)) {
                    ref.session.onDisconnected(deviceInfo);
                }
            }
        }
    }
}
