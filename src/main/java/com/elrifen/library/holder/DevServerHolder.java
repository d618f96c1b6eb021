/*
 * Stores and returns a single base URL string through a setter and getter.
 */
package com.elrifen.library.holder;

/**
 * 负责管理发现服务器url配置.
 */
public interface DevServerHolder {
    void setBaseUrl(String url);

    String getBaseUrl();
}
