package com.elrifen.library.holder;

/**
 * 负责提供 SDK_INIT 请求的服务器地址.
 */
public interface UrlProvider {
    String getUrl();
}
