/*
 * Reply to a Wi-Fi request over the access point: a numeric code plus a free-form JSON result
 * object. getCode maps the number onto the Code enum, whose constants each pair a device value
 * with an AlfredError.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.AlfredError;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class APConfigWifiResponseBean extends APConfigResponseBean {

    @SerializedName("code")
    public int code;

    @SerializedName("result")
    public JsonObject result;

    public Code getCode() {
        return Code.valueFrom(code);
    }

    public int getCodeValue() {
        return code;
    }

    public JsonObject getResult() {
        return result;
    }

    /**
     * Every negative value is a failure mapped to INTERNAL_ERROR, while 0 and 1 both map to
     * NONE_ERROR.
     */
    public enum Code {
        ERR_CONN_READY(-8, AlfredError.INTERNAL_ERROR),
        ERR_REQ_BIND(-7, AlfredError.INTERNAL_ERROR),
        ERR_SDC(-6, AlfredError.INTERNAL_ERROR),
        ERR_SCAN(-5, AlfredError.INTERNAL_ERROR),
        ERR_TOKEN(-4, AlfredError.INTERNAL_ERROR),
        ERR_PASSWORD(-3, AlfredError.INTERNAL_ERROR),
        ERR_PAIR(-2, AlfredError.INTERNAL_ERROR),
        ERR_PARSE(-1, AlfredError.INTERNAL_ERROR),

        SUCCESS(0, AlfredError.NONE_ERROR),
        REGISTER_OK(1, AlfredError.NONE_ERROR);

        public int val;
        public AlfredError error;

        private Code(int val, AlfredError error) {
            this.val = val;
            this.error = error;
        }

        /**
         * Scans every constant for a matching value; an unknown number such as 5 matches none and
         * comes back as ERR_PARSE, so it is treated as a failure.
         */
        public static Code valueFrom(int val) {
            for (Code code : Code.values()) {
                if (code.toValue() == val) {
                    return code;
                }
            }
            return Code.ERR_PARSE;
        }

        public AlfredError toError() {
            return error;
        }

        public int toValue() {
            return val;
        }
    }

}
