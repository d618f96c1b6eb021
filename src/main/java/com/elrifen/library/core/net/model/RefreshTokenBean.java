/*
 * Envelope of a token refresh reply, shaped like ResponseBean but with a fixed SigninBean result.
 */
package com.elrifen.library.core.net.model;

import android.text.TextUtils;

public class RefreshTokenBean {
    public String status;
    public String code;
    public SigninBean result;
    public String message;

    /**
     * Parses code, so "200" gives 200; a null or non-numeric code gives -1.
     */
    public int getResultCode() {
        int rc = -1;
        try {
            rc = Integer.parseInt(code);
        } catch (NumberFormatException e) {
        }
        return rc;
    }

    /**
     * Matches "ok" in any letter case, and a null status is not a success.
     */
    public boolean isSuccess() {
        return status != null && TextUtils.equals("ok", status.toLowerCase());
    }
}
