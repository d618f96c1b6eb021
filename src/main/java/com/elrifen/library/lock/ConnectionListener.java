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
    void onConnected(DeviceInfo info);

    /**
     * Called when the lock is disconnected.
     *
     * @param info disconnected device
     */
    void onDisconnected(DeviceInfo info);

    /**
     * Called when the lock is connected in update mode.
     *
     * @param info update mode lock
     */
    void onConnectedUpdateMode(DeviceInfo info);

    /**
     * Called when connecting to the lock failed.
     *
     * @param info    lock which failed.
     * @param context occurred error.
     */
    void onConnectFailed(DeviceInfo info, AlfredError context);

}
