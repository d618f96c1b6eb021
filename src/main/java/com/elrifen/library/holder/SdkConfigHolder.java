/*
 * Declares one check of whether a given URL is a known endpoint.
 */
package com.elrifen.library.holder;

/**
 * 负责管理SDK全局配置.
 */
public interface SdkConfigHolder {
    boolean isKnownEndpoint(String url);
}
