/*
 * Static factories that turn a device id, or a guest's lock details, into a manager object.
 * buildLock and buildBridge look the id up in the shared device store proxy under the matching
 * device type. When nothing is found they throw a plain Exception carrying the illegal-device
 * description; otherwise they wrap the stored record in a new manager. buildGuestLock needs no
 * stored record and passes the caller's values straight through, with the shorter overload filling
 * in the verify level.
 */
package com.elrifen.library;

import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.bridge.BridgeManagerImpl;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.lock.GuestLockManager;
import com.elrifen.library.lock.KdsLockManager;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.VerifyLevel;

import java.util.TimeZone;

/**
 * Each call builds a new manager object; nothing here keeps or reuses managers from earlier calls.
 */
public final class AlfredDeviceManager {
    /**
     * 获取并构造蓝牙锁管理对象
     * @param lockId 锁ID
     * @param connectCallback 锁状态监听器
     * @param notifyCallback 锁事件监听器
     * @return
     */
    public static ILockManager buildLock(String lockId,
                                         ILockConnecter.IConnectCallback connectCallback,
                                         ILockConnecter.INotifyCallback notifyCallback) throws Exception
    {
        // 检查锁状态是否属于本地设备
        KdsLock lock = (KdsLock) DeviceStoreProxy.getInstance().delegate.getDevice(DeviceType.DOOR_LOCK, lockId);
        // Null means the local store has no DOOR_LOCK entry for this id; callers get a checked
        // Exception instead of a null manager, so they must catch it.
        if (lock == null) {
            throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
        }

        // 构造本地蓝牙锁管理对象
        KdsLockManager manager = new KdsLockManager(lock, connectCallback, notifyCallback);

        return manager;
    }

    /**
     * 构造网桥操作管理对象
     * @param bridgeId 网桥ID
     * @return
     */
    public static IBridgeManager buildBridge(String bridgeId) throws Exception {
        // 检查网桥设备是否可用
        Gateway gateway = (Gateway) DeviceStoreProxy.getInstance().delegate.getDevice(DeviceType.GATEWAY, bridgeId);
        // Same check as for locks, but under DeviceType.GATEWAY, so a lock id passed here is not
        // found and also throws.
        if (gateway == null) {
            throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
        }

        // 构造网桥管理对象
        IBridgeManager manager = new BridgeManagerImpl(gateway);

        return manager;
    }

    /**
     * 构造顾客临时访问本地蓝牙门锁请求对象
     * 默认操作等级：最高
     * @param sn 门锁SN
     * @param mac 门锁Mac
     * @param timeZone 门锁时区
     * @param rsaPublic 密码RSA加密的公钥
     * @param connectCallback 锁状态监听器
     * @param notifyCallback 锁事件监听器
     * @return
     */
    public static IGuestLockManager buildGuestLock(String sn,
                                                   String mac,
                                                   TimeZone timeZone,
                                                   String rsaPublic,
                                                   ILockConnecter.IConnectCallback connectCallback,
                                                   ILockConnecter.INotifyCallback notifyCallback)
    {
        // Example: buildGuestLock(sn, mac, tz, key, cc, nc) gives the same result as the
        // seven-argument form called with VerifyLevel.HIGH in the level slot.
        return buildGuestLock(sn, mac, timeZone, rsaPublic, VerifyLevel.HIGH, connectCallback, notifyCallback);
    }

    /**
     * 构造顾客临时访问本地蓝牙门锁请求对象
     * @param sn 门锁SN
     * @param mac 门锁Mac
     * @param timeZone 门锁时区
     * @param rsaPublic 密码RSA加密的公钥
     * @param connectCallback 锁状态监听器
     * @param notifyCallback 锁事件监听器
     * @return
     */
    public static IGuestLockManager buildGuestLock(String sn,
                                                   String mac,
                                                   TimeZone timeZone,
                                                   String rsaPublic,
                                                   VerifyLevel level,
                                                   ILockConnecter.IConnectCallback connectCallback,
                                                   ILockConnecter.INotifyCallback notifyCallback)
    {
        // No store lookup or null check here: unlike buildLock, the guest manager is built from
        // the arguments alone, so a lock that was never stored locally can still get a manager.
        return new GuestLockManager(sn, mac, timeZone, rsaPublic, level, connectCallback, notifyCallback);
    }
}
