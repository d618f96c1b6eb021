/*
 * Generic reply envelope with a result of type T; success comes from the status text, not from the
 * numeric code.
 */
package com.elrifen.library.core.net.model;

import android.text.TextUtils;

public class ResponseBean<T> {
    public String status;
    public String code;
    public T result;
    public String message;

    public int getResultCode() {
        int rc = -1;
        try {
            rc = Integer.parseInt(code);
        } catch (NumberFormatException e) {
        }
        return rc;
    }

    /**
     * True only when status, lowercased, equals "ok", so "OK" and "Ok" pass, while a null or empty
     * status fails.
     */
    public boolean isSuccess() {
        boolean isSuccess = false;
        try {
            if (!TextUtils.isEmpty(status)) {
                isSuccess = TextUtils.equals("ok", status.toLowerCase());
            }
        } catch (Exception e) {
        }
        return isSuccess;
    }
}
