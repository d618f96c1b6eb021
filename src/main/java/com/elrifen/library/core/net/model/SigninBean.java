/*
 * Sign-in token set mapped by Gson: sign, access and refresh tokens with their expiry values, the
 * scope, the token type, and the ident block that holds the allies.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class SigninBean {
    @SerializedName("signToken")
    public String signToken;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("scope")
    public String scope;
    @SerializedName("accessExpiresIn")
    public long accessExpiresIn;
    @SerializedName("refreshToken")
    public String refreshToken;
    @SerializedName("refreshExpiresIn")
    public long refreshExpiresIn;
    @SerializedName("tokenType")
    public String tokenType;
    @SerializedName("ident")
    public IdentBean ident;

    /**
     * Uses only the first ally; returns null when ident is null or its allies list is null or
     * empty.
     */
    public String getUsername() {
        String username = null;
        if (ident != null && ident.allies != null && ident.allies.size() != 0) {
            username = ident.allies.get(0).getUsername();
        }
        return username;
    }
}
