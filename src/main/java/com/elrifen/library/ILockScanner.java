package com.elrifen.library;

import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;

import java.util.List;

/**
 * 蓝牙门锁扫描器接口
 */
public interface ILockScanner {
    /**
     * 扫描结果监听器接口
     */
    interface IListener {
        /**
         * 扫描正常结束，并传递扫描结果
         * @param rawDevices
         */
        void onScanSuccess(List<AlfredBleDevice> rawDevices);

        /**
         * 扫描错误
         * @param error
         */
        void onScanError(AlfredError error);
    }

    /**
     * 执行扫描过程
     */
    void scan();
}
