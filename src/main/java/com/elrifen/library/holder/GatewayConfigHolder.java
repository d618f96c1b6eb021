package com.elrifen.library.holder;

/**
 * 网关配置.
 */
public interface GatewayConfigHolder {
}
