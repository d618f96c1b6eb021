package com.elrifen.library;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;

/**
 * 网桥设备绑定管理对象接口
 */
public interface IBridgeBinder extends IAPDeviceBinder {
}
