/*
 * Holds a cloud error code and message. The no-argument constructor gives code -1 and an empty
 * message, which toString prints as CloudError{-1, ""}.
 */
package com.elrifen.library.model;

/**
 * 云端请求错误: 服务器返回的错误码和信息; 网络错误等没有错误码时 code 为 -1.
 */
public class CloudError {
    public int code;
    public String msg;

    public CloudError() {
        this(-1, "");
    }

    public CloudError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "CloudError{" + code + ", \"" + msg + "\"}";
    }
}
