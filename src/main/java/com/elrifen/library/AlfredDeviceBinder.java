package com.elrifen.library;

import android.content.Context;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.bridge.GatewayApDevice;
import com.elrifen.library.lock.LockBinder;
import com.elrifen.library.lock.LockScanner;
import com.elrifen.library.model.AlfredBleDevice;

public final class AlfredDeviceBinder {
    /**
     * 构造蓝牙锁绑定关系对象
     * @param context 上下文
     * @param lockDevice 待绑定的蓝牙锁对象
     * @param listener 事件监听器
     * @return 绑定关系对象
     */
    public static ILockBinder buildLock(Context context, AlfredBleDevice lockDevice, ILockBinder.IListener listener) {
        // Every call builds a new binder and keeps no reference to it, so the caller owns its
        // lifetime and listener.
        return new LockBinder(context, lockDevice, listener);
    }

    /**
     * 构造网桥绑定管理对象
     * @param context 上下文
     * @param listener 事件监听器
     * @return 网桥绑定管理对象
     */
    public static IBridgeBinder buildBridge(Context context, IAPDeviceBinder.IListener listener) {
        // The bridge binder is handed the IAPDeviceBinder listener unchanged.
        return new GatewayApDevice(context, listener);
    }

    /**
     * 构造蓝牙设配扫描器
     * @param context 上下文
     * @param listener 事件监听器
     * @return 蓝牙扫描器
     */
    public static ILockScanner buildScanner(Context context, ILockScanner.IListener listener) {
        // Each call returns a separate scanner; two scanners built here do not share listeners.
        return new LockScanner(context, listener);
    }
}
