/*
 * Third-party bind reply holding a token and an expiry count read from expireSec.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class TripartiteBindResponse {
    @SerializedName("token")
    public String token;
    @SerializedName("expireSec")
    public int expire;

    public int getExpire() {
        return expire;
    }

    public String getToken() {
        return token;
    }
}
