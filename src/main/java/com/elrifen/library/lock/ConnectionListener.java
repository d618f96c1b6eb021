package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;

/**
 * Connection event listener.
 */
public interface ConnectionListener {

    /**
     * Called when the lock is connected.
     *
     * @param info connected device
     */
    void onConnected2(DeviceInfo info);

    /**
     * Called when the lock is disconnected.
     *
     * @param info disconnected device
     */
    void onDisconnected2(DeviceInfo info);

    /**
     * Called when the lock is connected in update mode.
     *
     * @param info update mode lock
     */
    void onConnectedUpdateMode2(DeviceInfo info);

    /**
     * Called when connecting to the lock failed.
     *
     * @param info    lock which failed.
     * @param context occurred error.
     */
    void onConnectFailed2(DeviceInfo info, AlfredError context);

}
