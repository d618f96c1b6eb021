/*
 * Exposes only a getter for a base URL string.
 */
package com.elrifen.library.holder;

/**
 * 负责管理UAC配置.
 */
public interface UacConfigHolder {
    String getBaseUrl();
}
