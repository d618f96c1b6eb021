package com.elrifen.library;

import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.model.DeviceType;

import java.util.List;

/**
 * 网桥操作管理对象接口
 */
public interface IBridgeManager {
    /**
     * 获取已接入设备对象
     * @return
     */
    AlfredBridge getAccessDevice();

    /**
     * 重启本地管理网桥
     * @param callback 请求结果回调
     */
    void restart(INetCallback<Void> callback);

    /**
     * 恢复本地管理网桥的出厂模式
     * @param callback 请求结果回调
     */
    void restore(INetCallback<Void> callback);

    /**
     * 为本地管理网桥设置时区
     * @param callback 请求结果回调
     * @param timezone 时区信息
     */
    void setTimezone(INetCallback<Void> callback, AlfredTimeZone timezone);

    /**
     * 获取网桥耙支持设置的时区列表
     * @param callback 请求结果回调
     */
    void getTimeZoneSupports(INetCallback<List<AlfredTimeZone>> callback);

    /**
     * 为本地管理网桥配对本地蓝牙设备
     * @param callback
     * @param aid
     * @param type
     */
    void pairSubdevice(INetCallback<AlfredBridge> callback, String aid, DeviceType type);

    /**
     * 为本地管理网桥取消配对本地蓝牙设备
     * @param callback
     * @param aid
     * @param type
     */
    void unpairSubdevice(INetCallback<AlfredBridge> callback, String aid, DeviceType type);

    /**
     * 为本地管理网桥构造子级蓝牙锁管理对象
     * @param aid
     * @param type
     * @return
     */
    ILockRemoteManager getSubdeviceLock(String aid, DeviceType type);
}
