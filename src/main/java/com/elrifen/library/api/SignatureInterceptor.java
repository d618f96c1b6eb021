/*
 * OkHttp interceptor that signs POST requests other than the startup and auth endpoints. The HMAC
 * key comes from the stored account: either the sign token decrypted with the salt, or the
 * security key for the init endpoint. The path and a hash of the body form a canonical string, and
 * an Authorization bearer header and an X-UAC-Signature header are added. A request that should be
 * signed but has no key fails with an IOException and is not sent.
 */
package com.elrifen.library.api;

import android.text.TextUtils;

import com.elrifen.library.account.AccountManager;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.crypto.TokenCrypto;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.SdkUrlConfig;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * 构造签名
 *
 */
public class SignatureInterceptor implements Interceptor {
    public static final String TAG = "c";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String url = httpUrl.url().toString();
        String method = request.method();
        // Only POST is signed, compared case-insensitively; every other method passes through
        // untouched.
        boolean isSignRequired =
                !ByteCodec.appStartupApi.isKnownEndpoint(url)
                        && !ByteCodec.authApi.isAuthUrl(url)
                        && method.equalsIgnoreCase("POST");
        if (!isSignRequired) {
            return chain.proceed(request);
        }


        String secureToken = null;
        AccountManager accountManager = AlfredInitializer.getInstance().accountStore;
        accountManager.loadAccount();
        String localSignToken = accountManager.account.getSignToken();
        String salt = accountManager.account.getSalt();
        if (!TextUtils.isEmpty(localSignToken) && !TextUtils.isEmpty(salt)) {
            secureToken = TokenCrypto.decrypt(localSignToken, salt);
        }
        SdkUrlConfig sdkUrlConfig = ByteCodec.sdkUrlConfig;
        String initUrl = sdkUrlConfig.getUrl() + "/v1/sdk-init";
        // For the init endpoint the security key overrides any decrypted sign token; the match is
        // on the whole URL string, so a query string or a different base URL makes it miss.
        if (TextUtils.equals(initUrl, url)) {
            AccountManager initAccountManager = AlfredInitializer.getInstance().accountStore;
            initAccountManager.loadAccount();
            secureToken = initAccountManager.account.getSecurityKey();
        }
        // A null key means neither source gave one, e.g. an empty sign token or salt on a URL
        // other than init.
        if (secureToken == null) {
            throw new IOException("SignToken is invalid!");
        }

        // 读取请求体
        String json = null;
        try {
            // The body is read from a rebuilt copy of the request, using the content type's
            // charset or UTF-8 by default; any failure leaves json null.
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
        // 计算signature
        String path = httpUrl.encodedPath();
        // For path /v1/devices this gives "POST\n/v1/devices\n" plus the hex SHA-256 of the body
        // and a trailing newline. encodedPath excludes the query, so query parameters are not
        // covered by the signature.
        String canonicalRequest = "POST\n" + path + "\n" + TokenCrypto.sha256Hex(json) + "\n";
        String stringToSign = TokenCrypto.sha256Hex(canonicalRequest);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String details = timestamp + "\n" + stringToSign;
        // The signed text is "HMAC-SHA256\n", then the millisecond timestamp, a newline and the
        // hex hash of the canonical request.
        String signature = TokenCrypto.hmacSha256(secureToken, "HMAC-SHA256\n" + details);

        String token = AlfredInitializer.getInstance().getAccessToken();
        String authorization = "Bearer " + token;
        // The header carries that same timestamp next to the signature, so the signed text can be
        // rebuilt from the header and the body.
        String xUacSignature = "UAC1-HMAC-SHA256;" + timestamp + ";" + signature;

        // header() replaces any existing Authorization or X-UAC-Signature value rather than adding
        // a second one.
        Request newRequest = chain.request().newBuilder()
                .header("Authorization", authorization)
                .header("X-UAC-Signature", xUacSignature)
                .build();
        return chain.proceed(newRequest);
    }
}
