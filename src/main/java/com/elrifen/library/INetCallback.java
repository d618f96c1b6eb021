package com.elrifen.library;

/**
 * 网络对象通用请求返回结果回调接口
 */
public interface INetCallback<T> {
    /**
     * 成功返回
     * @param body 回复内容，包含对象，可按服务端解析结构整合
     */
    void onSuccess(T body);

    /**
     * 请求发生错误时调用的方法
     * @param code 错误码
     * @param desc 错误码描述
     */
    void onError(int code, String desc);
}
