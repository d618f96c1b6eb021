/*
 * Refreshes an expired access token before sending POST requests that need one, then resends the
 * request with the new token written into its JSON "meta". The refresh call runs synchronously on
 * the interceptor's thread. On success the new tokens are encrypted with the account salt and
 * saved, with expiry times turned into absolute seconds. A failed refresh throws an IOException,
 * unless the server answers with result code 1009; then the original request goes through
 * unchanged.
 */
package com.elrifen.library.api;

import android.text.TextUtils;

import com.elrifen.library.account.AccountManager;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.net.model.RefreshTokenBean;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.core.net.okgo.model.HttpParams;
import com.elrifen.library.crypto.TokenCrypto;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.SdkUrlConfig;
import com.elrifen.library.request.ProgressRequestBody;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccessToken过期后，自动调用刷新AccessToken的接口
 *
 */
public class TokenRefreshInterceptor implements Interceptor {
    public static final String TAG = "d";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        final String url = request.url().url().toString();
        String method = request.method();
        SdkUrlConfig sdkUrlConfig = ByteCodec.sdkUrlConfig;
        // These are the signing interceptor's exclusions plus an exact match on the init endpoint,
        // so only POST calls to other API URLs can trigger a refresh.
        boolean isAccessTokenRequire =
                !TextUtils.equals(sdkUrlConfig.getUrl() + "/v1/sdk-init", url)
                        && !ByteCodec.appStartupApi.isKnownEndpoint(url)
                        && !ByteCodec.authApi.isAuthUrl(url)
                        && method.equalsIgnoreCase("POST");
        // Token validity is checked only for such requests; the others never pay for a refresh.
        if (isAccessTokenRequire && !AlfredInitializer.getInstance().isTokenValid()) {

            // A null response is treated as a transport failure, and the original request is not
            // sent.
            Response response = ByteCodec.authApi.refreshToken();
            if (response == null) {
                throw new IOException("Call refreshTokenSync failed!");
            }
            // string() consumes the refresh response body, so the body is read exactly once and
            // then parsed with Gson.
            String responseBody = response.body().string();
            Gson gson = new Gson();
            RefreshTokenBean refreshTokenBean = gson.fromJson(responseBody, RefreshTokenBean.class);
            if (refreshTokenBean.isSuccess()) {
                // 加密保存tokens
                AlfredInitializer initializer = AlfredInitializer.getInstance();
                SigninBean result = refreshTokenBean.result;
                AccountManager accountManager = initializer.accountStore;
                accountManager.loadAccount();
                AccountInfo accountInfo = accountManager.account;
                // Access, refresh and sign tokens are each stored encrypted with the account's own
                // salt, never in plain text.
                accountInfo.setAccessToken(TokenCrypto.encrypt(result.accessToken, accountInfo.getSalt()));
                accountInfo = accountManager.account;
                accountInfo.setRefreshToken(TokenCrypto.encrypt(result.refreshToken, accountInfo.getSalt()));
                accountManager.account.setScope(result.scope);
                accountManager.account.setTokenType(result.tokenType);
                // Expiry values are relative seconds made absolute: at 1,700,000,000 s now with
                // accessExpiresIn 3600, the stored value is 1,700,003,600.
                accountManager.account.setAccessExpiresIn(System.currentTimeMillis() / 1000L + result.accessExpiresIn);
                accountManager.account.setRefreshExpiresIn(System.currentTimeMillis() / 1000L + result.refreshExpiresIn);
                accountInfo = accountManager.account;
                accountInfo.setSignToken(TokenCrypto.encrypt(result.signToken, accountInfo.getSalt()));
                // All fields are set on the loaded account first and then persisted with a single
                // saveAccount call.
                accountManager.saveAccount();

                // 替换旧的access token，从 request 的 body 里获取
                String json = null;
                try {
                    // The old body is read the same way as in the signing interceptor: the content
                    // type's charset, with UTF-8 as the default.
                    RequestBody req = request.newBuilder().build().body();
                    if (req != null) {

                        Buffer buffer = new Buffer();
                        req.writeTo(buffer);
                        final Charset DEFAULT_CHARSET = Charset.forName("utf-8");

                        MediaType mediaType = req.contentType();
                        Charset charset = DEFAULT_CHARSET;
                        if (mediaType != null) {
                            charset = mediaType.charset(DEFAULT_CHARSET);
                        }
                        if (charset == null) {
                            charset = DEFAULT_CHARSET;
                        }

                        json = buffer.readString(charset);
                    }
                } catch (Exception e) {
                    // Ignore
                }

                JSONObject dataJson;
                try {
                    // The body must be a JSON object with a "meta" object; anything else turns
                    // into an IOException, and the request is not resent.
                    dataJson = new JSONObject(json);
                    dataJson.toString();
                    JSONObject meta = dataJson.getJSONObject("meta");
                    // The access token now held by the initializer overwrites any "accessToken"
                    // already in meta.
                    meta.put("accessToken", AlfredInitializer.getInstance().getAccessToken());
                    dataJson.put("meta", meta);
                    dataJson.toString();
                } catch (JSONException e) {
                    throw new IOException("Rebuild dataJson failed!");
                }

                // 重建request
                ProgressRequestBody oldBody = (ProgressRequestBody) request.body();
                RequestBody newRequestBody = RequestBody.create(HttpParams.MEDIA_TYPE_JSON, dataJson.toString());
                // The request keeps its existing ProgressRequestBody wrapper, but the wrapper now
                // sends the rebuilt JSON.
                oldBody.requestBody = newRequestBody;

                // The retried request uses the rebuilt body and the same URL as the original.
                return chain.proceed(chain.request().newBuilder().post(oldBody).url(url).build());
            } else {
                // Result code 1009 is the only failure that still lets the original request
                // through with its old body and token.
                if (refreshTokenBean.getResultCode() != 1009) {
                    String msg = "Refresh token failed! cause {" + refreshTokenBean.code + ", " + "\"" + refreshTokenBean.message + "\"}";
                    throw new IOException(msg);
                }
                return chain.proceed(request);
            }

        } else {
            // Requests that need no token, or whose token is still valid, pass through unchanged.
            return chain.proceed(request);
        }
    }
}
