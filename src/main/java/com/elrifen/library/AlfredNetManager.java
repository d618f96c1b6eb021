/*
 * Returns the shared request object that NetPostFactory provides.
 */
package com.elrifen.library;

import com.elrifen.library.device2.NetPostFactory;

/**
 * 构造通用网络请求对象
 */
public final class AlfredNetManager {
    public static INetPost post() {
        return NetPostFactory.getInstance();
    }
}
