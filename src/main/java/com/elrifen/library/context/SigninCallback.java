/*
 * Handles a sign-in reply for one ally token. A success stores the new tokens encrypted with the
 * account salt and the expiries as epoch seconds, reloads device data through the store proxy, and
 * notifies the caller through SuccessNotifier with delay 1000. A failure goes straight to the
 * caller's callback, not through onInitFailed.
 */
package com.elrifen.library.context;

import android.text.TextUtils;

import com.elrifen.library.AlfredLibrary;
import com.elrifen.library.account.AccountManager;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.crypto.TokenCrypto;

public class SigninCallback extends CloudCallback {

    public final AlfredInitializer initializer;
    public final String allyToken;
    public final AlfredLibrary.ICallback callback;

    public SigninCallback(AlfredInitializer initializer, String allyToken, AlfredLibrary.ICallback callback) {
        this.initializer = initializer;
        this.allyToken = allyToken;
        this.callback = callback;
    }

    @Override
    public void onFail(Object o) {
        CloudError error = (CloudError) o;
        if (callback != null)
            callback.onFailed(AlfredError.INTERNAL_ERROR, error.getMsg());
    }

    @Override
    public void onSucc(Object o) {
        SigninBean info = (SigninBean) o;
        AccountManager account = initializer.accountStore;
        String allyToken = this.allyToken;

        account.loadAccount();
        // The username is replaced only when the ally token changes, so a repeat sign-in with the
        // same token keeps the stored name.
        if (!TextUtils.equals(allyToken, account.account.getAllyToken())) {
            account.account.setAllyToken(allyToken);
            account.account.setUsername(info.getUsername());
        }
        // Encryption uses the salt created by SdkInitCallback, so sign-in relies on init having
        // reached that step.
        account.account.setAccessToken(TokenCrypto.encrypt(info.accessToken, account.account.getSalt()));
        account.account.setRefreshToken(TokenCrypto.encrypt(info.refreshToken, account.account.getSalt()));
        account.account.setScope(info.scope);
        account.account.setTokenType(info.tokenType);
        // Relative lifetimes become absolute epoch seconds: at now = 1000 s with accessExpiresIn
        // 7200, the stored expiry is 8200, which isTokenValid accepts while more than 1800 s
        // remain.
        account.account.setAccessExpiresIn((System.currentTimeMillis() / 1000) + info.accessExpiresIn);
        account.account.setRefreshExpiresIn((System.currentTimeMillis() / 1000) + info.refreshExpiresIn);
        account.account.setSignToken(TokenCrypto.encrypt(info.signToken, account.account.getSalt()));
        account.saveAccount();

        // Relies on startInit having set delegate to DeviceCache.
        DeviceStoreProxy.getInstance().delegate.load(null);
        initializer.postTask(1000, new SuccessNotifier(this));
    }


}
