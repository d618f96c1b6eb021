/*
 * Connection contract that ILockManager and IGuestLockManager both extend: access() and
 * disconnect() drive the Bluetooth link and isConnected() reports it. IConnectCallback receives
 * connection changes, and INotifyCallback receives lock records, each passed along with the lock
 * they concern.
 */
package com.elrifen.library;

import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockRecord;

/**
 * 蓝牙门锁连接管理对象接口
 */
public interface ILockConnecter {
    /**
     * 蓝牙连接状态监听器接口
     */
    interface IConnectCallback {
        void onConnected(AlfredLock lock);
        void onConnectedUpdateMode(AlfredLock lock);

        void onConnectFailed(AlfredLock lock, AlfredError error);
        void onDisconnected(AlfredLock lock);
    }

    /**
     * 锁事件通告监听器接口
     */
    interface INotifyCallback {
        void onRecived(AlfredLock lock, AlfredLockRecord record);
    }

    /**
     * 获取连接状态
     * @return
     */
    boolean isConnected();

    /**
     * 立即进行连接操作
     */
    void access();

    /**
     * 立即进行断开操作
     */
    void disconnect();
}
