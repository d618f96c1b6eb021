/*
 * Gives one shared client for the authentication server; endpoint paths are appended to the static
 * baseUrl that getBaseUrl returns. isAuthUrl reports whether a full URL is exactly one of eleven
 * fixed authentication endpoints under that address. refreshToken builds a JSON body and posts it
 * to the refresh endpoint, then blocks until the raw response arrives. The body holds the device
 * name and id, the current access token, and the stored refresh token decrypted with the account's
 * salt.
 */
package com.elrifen.library.device2;

import android.text.TextUtils;

import com.elrifen.library.account.AccountManager;
import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.holder.UacConfigHolder;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.crypto.TokenCrypto;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 账号与认证接口
 */
public class AuthApi extends BaseRequestParams implements UacConfigHolder {

    public static AuthApi instance;

    /**
     * 认证服务器地址
     */
    public static String baseUrl;

    /**
     * Synchronized so that two threads which both find instance null cannot each create an object.
     */
    public static synchronized AuthApi getInstance() {
        if (instance == null) {
            instance = new AuthApi();
        }
        return instance;
    }

    /**
     * 是否授权访问的URL
     *
     * @param url url
     * @return true/false
     */
    public boolean isAuthUrl(String url) {
        // Only whole strings match. With base B, "B/v1/signin" gives true, but "B/v1/signin/" or
        // the same path with a query string gives false. A null url gives false, and if baseUrl is
        // unset every candidate begins with the text "null".
        return TextUtils.equals(getBaseUrl() + "/v1/fast-signin", url) ||
                TextUtils.equals(getBaseUrl() + "/v1/challenge", url) ||
                TextUtils.equals(getBaseUrl() + "/v1/signin", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/signup", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/signup-check", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/reset-password", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/account-active", url) ||
                TextUtils.equals(getBaseUrl() + "/v1/refresh-token", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/verifycode", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/sms-signup", url) ||
                TextUtils.equals(getBaseUrl() + "/v2/sms-reset-password", url);
    }

    /**
     * 获取服务器地址
     *
     * @return 服务器地址
     */
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 刷新token
     *
     * @return 服务器响应，失败时为null
     */
    public synchronized Response refreshToken() {

        // Every step sits inside one try, so a JSON, decryption, account or network exception all
        // return null and the caller cannot tell which one occurred.
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("agentName", localInfo.deviceName);
            jsonObject.put("agentToken", localInfo.deviceId);
            jsonObject.put("osName", "android");
            jsonObject.put("accessToken", AlfredInitializer.getInstance().getAccessToken());

            final AccountManager accountStore = AlfredInitializer.getInstance().accountStore;
            // The account is reloaded before its refresh token and salt are read.
            accountStore.loadAccount();
            String refreshToken = accountStore.account.getRefreshToken();
            String salt = accountStore.account.getSalt();
            // If either the refresh token or the salt is missing, the field is sent as null and
            // nothing is decrypted.
            if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(salt)) {
                refreshToken = null;
            } else {
                refreshToken = TokenCrypto.decrypt(refreshToken, salt);
            }
            // org.json drops a key whose value is null, so when no refresh token was decrypted the
            // body carries no refreshToken entry.
            jsonObject.put("refreshToken", refreshToken);

            final String url = getBaseUrl() + "/v1/refresh-token";
            PostRequest<ResponseBean<SigninBean>> postRequest = new PostRequest<>(url);
            postRequest.tag(this);
            // execute() without a callback blocks the calling thread. Because the method is
            // synchronized, refreshes on this instance run one after another. The returned OkHttp
            // Response is the caller's to close.
            return postRequest.upJson(buildParams(jsonObject)).execute();
        } catch (Exception e) {
            return null;
        }
    }
}
