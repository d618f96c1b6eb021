/*
 * Handles the /v1/sdk-init reply during init. On success it saves the vendor, creates the account
 * salt if none exists, stores the guest key encrypted with that salt, and posts /v1/app-startup,
 * whose reply goes to AppStartupCallback. On failure it reports the cloud error message through
 * onInitFailed.
 */
package com.elrifen.library.context;

import android.text.TextUtils;
import android.util.Base64;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.account.AccountManager;
import com.elrifen.library.core.net.model.SdkInitResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.AppStartupApi;
import com.elrifen.library.device2.AppStartupRequestCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.SdcConfigCallbackAdapter;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.holder.SdkConfigHolder;
import com.elrifen.library.crypto.TokenCrypto;

import java.security.SecureRandom;

public class SdkInitCallback implements AlfredCallback {
    public final AlfredInitializer initializer;

    public SdkInitCallback(AlfredInitializer alfredInitializer) {
        this.initializer = alfredInitializer;
    }

    @Override
    public void onFail(Object e) {
        // Expects a CloudError; its message becomes the failure text.
        CloudError code = (CloudError) e;
        AlfredInitializer.onInitFailed(initializer, AlfredError.INTERNAL_ERROR, code.getMsg());
    }

    @Override
    public void onSucc(Object bean) {
        SdkInitResponseBean sdkInitResponseBean = (SdkInitResponseBean) bean;
        AccountManager account = initializer.accountStore;
        String vender = sdkInitResponseBean.getVendor();
        String guestKey = sdkInitResponseBean.getGuestKey();
        account.loadAccount();
        account.account.setVender(vender);
        // The salt is generated once and then kept: the guest key and the access, refresh and sign
        // tokens are all encrypted with it, so replacing it would leave stored tokens
        // undecryptable. 24 random bytes, Base64-encoded without line breaks, give a 32-character
        // string.
        if (TextUtils.isEmpty(account.account.getSalt())) {
            // 本地 salt 为空，生成 salt 并保存
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            account.account.setSalt(Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        account.account.setGuestKey(TokenCrypto.encrypt(guestKey, account.account.getSalt()));
        account.saveAccount();

        // 请求 app-startup
        AppStartupCallback appStartupCallback = new AppStartupCallback(initializer);
        // Makes sure appStartupApi is set before it is cast to AppStartupApi.
        if (ByteCodec.appStartupApi == null) {
            ByteCodec.init();
        }
        SdkConfigHolder configHolder = ByteCodec.appStartupApi;
        SdcConfigCallbackAdapter adapter = new SdcConfigCallbackAdapter(appStartupCallback);
        AppStartupApi appStartupApi = (AppStartupApi) configHolder;
        // The cast requires ByteCodec.appStartupApi to be an AppStartupApi once init has run.
        String url = appStartupApi.getBaseUrl() + "/v1/app-startup";
        new PostRequest<>(url).tag(appStartupApi).upJson(appStartupApi.buildParams())
                .execute(new AppStartupRequestCallback(appStartupApi, adapter));
    }
}
