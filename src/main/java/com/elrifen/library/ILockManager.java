package com.elrifen.library;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.List;

/**
 * 蓝牙门锁管理对象接口
 */
public interface ILockManager extends ILockConnecter {
    /**
     * 获取已接入本地蓝牙门锁对象
     * @return
     */
    AlfredLock getAccessDevice();

    /**
     * 获取锁状态信息
     * @param callback
     * @param isDetail 是否获取详细信息，即是否需要获取升级信息
     */
    void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean isDetail);

    /**
     * 为本地蓝牙门锁设置配置
     * @param callback
     * @param name
     * @param parameters 参数
     * @param <V>
     */
    <V>void setConfig(AlfredCallback<Void, AlfredError> callback, AlfredLock.RequestConfig name, V... parameters);

    /**
     * 对本地蓝牙门锁发出请求
     * @param callback
     * @param operation
     */
    void setOperation (AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation);

    /**
     * 对本地蓝牙门锁发出请求
     * @param callback
     * @param operation
     */
    void setOperation (AlfredCallback<Void, AlfredError> callback, String operation);

    /**
     * 获取门禁码列表
     * @param callback
     * @param type
     */
    void getLockCodes(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type);

    /**
     * 对指定类型的门禁码进行增删改的操作
     * @param callback
     * @param type
     * @param index
     * @param code
     */
    void addLockCode(AlfredCallback<AlfredLock, AlfredError> callback,
                       AlfredLock.CodeType type,
                       int index,
                       String code);

    /**
     * 删除门禁码
     * @param callback
     * @param type
     * @param index
     */
    void deleteLockCode(AlfredCallback<Void, AlfredError> callback,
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
    void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback,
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
    void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback,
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
    void deleteLockCodeSchedule(final AlfredCallback<Void, AlfredError> callback,
                                      AlfredLock.CodeType type,
                                      int index);

    /**
     * 获取门锁操作记录
     * @param callback
     */
    void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback);
}
