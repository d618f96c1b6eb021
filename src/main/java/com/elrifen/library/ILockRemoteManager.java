package com.elrifen.library;

import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.LockRemoteState;

/**
 * 网关蓝牙锁管理对象接口
 */
public interface ILockRemoteManager {
    /**
     * 获取已接入设备对象
     * @return
     */
    AlfredLock getAccessDevice();

    /**
     * 获取已接入设备的父级设备对象
     * @return
     */
    AlfredBridge getParaentDevice();

    /**
     * 获取网关和锁的联机状态
     * @param callback 请求结果回调
     */
    void getRemoteState(INetCallback<LockRemoteState> callback);

    /**
     * 为网关的蓝牙锁设置配置
     * @param callback
     * @param name
     * @param parameters
     * @param <V>
     */
    <V>void setConfig(INetCallback<AlfredLock> callback, AlfredLock.RequestConfig name, V... parameters);

    /**
     * 对网关的蓝牙门锁发出请求
     * @param callback
     * @param operation
     */
    void setOperation (INetCallback<AlfredLock> callback, AlfredLock.Operation operation);

    /**
     * 对网关的蓝牙门锁发出请求
     * @param callback
     * @param operation
     */
    void setOperation (INetCallback<AlfredLock> callback, String operation);

    /**
     * 获取门禁码列表
     * @param callback
     * @param type
     */
    void getLockCodes(INetCallback<AlfredLock> callback, AlfredLock.CodeType type);

    /**
     * 对指定类型的门禁码进行增删改的操作
     * @param callback
     * @param type
     * @param index
     * @param code
     */
    void addLockCode(INetCallback<AlfredLock> callback,
                     AlfredLock.CodeType type,
                     int index,
                     String code);

    /**
     * 删除门禁码
     * @param callback
     * @param type
     * @param index
     */
    void deleteLockCode(INetCallback<AlfredLock> callback,
                        AlfredLock.CodeType type,
                        int index);

    /**
     * 设置类型为包周时段门禁码
     * @param callback
     * @param type
     * @param index
     * @param stime
     * @param etime
     */
    void setLockCodeSchedule(INetCallback<AlfredLock> callback,
                             AlfredLock.CodeType type,
                             int index,
                             long stime,
                             long etime);

    /**
     * 设置类型为临时时段门禁码
     * @param callback
     * @param type
     * @param index
     * @param stime
     * @param etime
     * @param weeks
     */
    void setLockCodeSchedule(INetCallback<AlfredLock> callback,
                             AlfredLock.CodeType type,
                             int index,
                             String stime,
                             String etime,
                             boolean[] weeks);

    /**
     * 删除时段门禁码
     * @param callback
     * @param type
     * @param index
     */
    void deleteLockCodeSchedule(final INetCallback<AlfredLock> callback,
                                AlfredLock.CodeType type,
                                int index);

    /**
     * 获取门锁操作记录
     * @param callback
     */
    void syncRecords(INetCallback<AlfredLock> callback);
}
