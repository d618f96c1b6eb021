package com.elrifen.library;

import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockAccessData;

/**
 * 蓝牙门锁绑定关系管理对象接口
 */
public interface ILockBinder {
    /**
     * 绑定服务器监听器接口
     */
    interface IListener {
        /**
         * 绑定服务器成功回应
         * @param lock
         * @param data
         */
        void onRegisterSuccess(AlfredBinderDevice lock, AlfredLockAccessData data);

        /**
         * 绑定服务器错误回应
         * @param name
         * @param error
         */
        void onRegisterError(String name, AlfredError error);
    }

    /**
     * 绑定本地蓝牙门锁
     * @param aid
     */
    void register(String aid);
}
