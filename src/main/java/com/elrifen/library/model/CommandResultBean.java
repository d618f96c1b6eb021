/*
 * A Gson-mapped command reply whose raw status and err integers are exposed as a Status enum value
 * and an AlfredError value.
 */
package com.elrifen.library.model;

import com.google.gson.annotations.SerializedName;

public class CommandResultBean {
    @SerializedName("status")
    public int status;

    @SerializedName("err")
    public int errorCode;

    public static enum Status {
        UNKNOWN,
        SUCCESS,
        FAILED;

        /**
         * Uses the integer as an index into the constants: 0 is UNKNOWN, 1 is SUCCESS and 2 is
         * FAILED. Negative or larger values, such as 3, give UNKNOWN.
         */
        public static Status valueFrom(int status) {
            Status[] allStatus = Status.values();
            if (status >= 0 && status < allStatus.length)
                return allStatus[status];
            return UNKNOWN;
        }
    }

    public Status getStatus() {
        return CommandResultBean.Status.valueFrom(status);
    }

    /**
     * 错误代码
     * 2：请求超时
     * 3：连接断开
     * 4：设备锁在安全模式
     * 5：设备锁在内锁定中
     * 6：设备锁在初始化状态
     * 其他：请求失败
     */
    public AlfredError getErrorCode() {
        return convertErrorCode(errorCode);
    }

    /**
     * Being static, it also maps raw codes without an instance. Codes 0 and 1, like any code
     * outside 2 to 6, give REQUEST_FAILED.
     */
    public static AlfredError convertErrorCode(int code) {
        switch (code) {
            case 2:
                return AlfredError.REQUEST_TIMEOUT;
            case 3:
                return AlfredError.CONNECTION_DISCONNECTED;
            case 4:
                return AlfredError.REQUEST_BLOCK_SAFE_MODE;
            case 5:
                return AlfredError.REQUEST_BLOCK_INSIDE_LOCK;
            case 6:
                return AlfredError.REQUEST_BLOCK_INIT_MASTER_CODE;
            default:
                return AlfredError.REQUEST_FAILED;
        }
    }
}
