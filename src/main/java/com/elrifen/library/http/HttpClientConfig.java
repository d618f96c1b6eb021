/*
 * Holds the global network settings in the single Holder.instance. PostRequest reads okHttpClient
 * and retryCount from it and sends nothing while okHttpClient is null.
 */
package com.elrifen.library.http;

import android.app.Application;

import com.elrifen.library.core.net.okgo.cache.CacheMode;

import okhttp3.OkHttpClient;

/**
 * 全局网络配置, 由初始化设置, 所有 PostRequest 使用其中的 okHttpClient.
 */
public class HttpClientConfig {
    public Application application;
    public volatile OkHttpClient okHttpClient;
    public CacheMode cacheMode;
    public long cacheTime;
    public int retryCount;

    public static final class Holder {
        public static final HttpClientConfig instance = new HttpClientConfig();
    }
}
