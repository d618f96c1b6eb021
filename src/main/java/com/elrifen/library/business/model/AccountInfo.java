/*
 * Holds account credentials and token data that Gson reads from JSON, with each field keyed by a
 * name equal to its own. The fields are public, so the getters and setters are one way to reach
 * them but not the only one. When a key is absent from the JSON, a String field stays null and a
 * long field stays 0. Because of @SerializedName, a Java field can be renamed freely, but its key
 * string must stay as the JSON spells it.
 */
package com.elrifen.library.business.model;

import com.google.gson.annotations.SerializedName;

public class AccountInfo {
    @SerializedName("accessExpiresIn")
    public long   accessExpiresIn;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("allyToken")
    public String allyToken;
    @SerializedName("guestKey")
    public String guestKey;
    @SerializedName("refreshExpiresIn")
    public long   refreshExpiresIn;
    @SerializedName("refreshToken")
    public String refreshToken;
    @SerializedName("salt")
    public String salt;
    @SerializedName("scope")
    public String scope;
    /**
     * Gson matches keys case-sensitively, so the JSON must spell "securityID" with a capital ID.
     */
    @SerializedName("securityID")
    public String securityID;
    @SerializedName("securityKey")
    public String securityKey;
    @SerializedName("signToken")
    public String signToken;
    @SerializedName("tokenType")
    public String tokenType;
    @SerializedName("username")
    public String username;
    /**
     * The key is "vender" in the JSON as well, so the annotation string must keep that spelling
     * for the value to be read.
     */
    @SerializedName("vender")
    public String vender;

    public long getAccessExpiresIn() {
        return accessExpiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAllyToken() {
        return allyToken;
    }

    public String getGuestKey() {
        return guestKey;
    }

    public long getRefreshExpiresIn() {
        return refreshExpiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSalt() {
        return salt;
    }

    public String getScope() {
        return scope;
    }

    public String getSecurityID() {
        return securityID;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public String getSignToken() {
        return signToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getUsername() {
        return username;
    }

    public String getVender() {
        return vender;
    }

    public void setAccessExpiresIn(long accessExpiresIn) {
        this.accessExpiresIn = accessExpiresIn;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAllyToken(String allyToken) {
        this.allyToken = allyToken;
    }

    public void setGuestKey(String guestKey) {
        this.guestKey = guestKey;
    }

    public void setRefreshExpiresIn(long refreshExpiresIn) {
        this.refreshExpiresIn = refreshExpiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setSecurityID(String securityID) {
        this.securityID = securityID;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public void setSignToken(String signToken) {
        this.signToken = signToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVender(String vender) {
        this.vender = vender;
    }
}
