package com.elrifen.library.core.net.okgo.cache;

/**
 * 缓存模式
 */
public enum CacheMode {
    /**
     * 不使用缓存
     */
    NO_CACHE
}
