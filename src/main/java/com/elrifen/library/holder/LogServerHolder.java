/*
 * Declares one keepAlive call taking gateway, device type, status and JSON strings.
 */
package com.elrifen.library.holder;

/**
 * 负责管理日志服务器url配置.
 */
public interface LogServerHolder {
    void keepAlive(String gateway, String deviceType, String status, String json);
}
