package com.elrifen.library;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.VerifyLevel;

import java.util.List;

/**
 * 顾客临时访问本地蓝牙锁请求管理对象接口
 */
public interface IGuestLockManager extends ILockConnecter {
    /**
     * 获取默认操作等级
     * @return
     */
    VerifyLevel getLevel();

    /**
     * 设置默认操作等级
     * @param level
     */
    void setLevel(VerifyLevel level);

    /**
     * 获取锁状态信息
     * @param callback 请求回调接口
     * @param isDetail 是否获取详细信息，即是否需要获取升级信息
     */
    void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean isDetail);

    /**
     * 对门锁发出请求
     * @param callback 请求回调接口
     * @param operation 请求操作
     */
    void setOperation(AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation);

    /**
     * 对门锁发出请求
     * @param callback 请求回调接口
     * @param operation 请求操作
     */
    void setOperation(AlfredCallback<Void, AlfredError> callback, String operation);

    /**
     * 获取门禁码列表
     * @param callback 请求回调接口
     * @param type 门禁码类型：全部、指纹码、密码、IC卡、蓝牙Key、蓝牙
     */
    void getLockCodes(AlfredCallback<List<AlfredLockCode>, AlfredError> callback, AlfredLock.CodeType type);

    /**
     * 对指定类型的门禁码进行增删改的操作
     * @param callback 请求回调接口
     * @param type 门禁码类型：指纹码、密码、IC卡、蓝牙Key
     * @param index 门禁码NO
     * @param code 门禁码内容
     */
    void addLockCode(AlfredCallback<AlfredLockCode, AlfredError> callback,
                     AlfredLock.CodeType type, int index, String code);

    /**
     * 删除门禁码
     * @param callback 请求回调接口
     * @param type 门禁码类型：指纹码、密码、IC卡、蓝牙Key
     * @param index 门禁码NO
     */
    void deleteLockCode(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index);

    /**
     * 设置类型为包周时段门禁码
     * @param callback 请求回调接口
     * @param type  门禁码类型，非全部
     * @param index 门禁码NO
     * @param stime 授权开始时间
     * @param etime 授权结束时间
     */
    void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback,
                             AlfredLock.CodeType type,
                             int index,
                             long stime,
                             long etime);

    /**
     * 设置类型为临时时段门禁码
     * @param callback 请求回调接口
     * @param type 门禁码类型，非全部
     * @param index 门禁码NO
     * @param stime 授权开始时间
     * @param etime 授权结束时间
     * @param weeks 授权周期
     */
    void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback,
                             AlfredLock.CodeType type,
                             int index,
                             String stime,
                             String etime,
                             boolean[] weeks);

    /**
     * 删除时段门禁码
     * @param callback 请求回调接口
     * @param type 门禁码类型，非全部
     * @param index 门禁码NO
     */
    void deleteLockCodeSchedule(AlfredCallback<Void, AlfredError> callback,
                                AlfredLock.CodeType type,
                                int index);

    /**
     * 同步门锁操作记录
     * @param callback 请求回调接口
     */
    void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback);
}
