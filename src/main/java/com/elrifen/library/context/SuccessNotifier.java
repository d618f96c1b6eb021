/*
 * Runnable posted by SigninCallback that calls the sign-in caller's onSuccess, and does nothing
 * when that callback is null.
 */
package com.elrifen.library.context;

public class SuccessNotifier implements Runnable {
    public final SigninCallback signinCallback;

    public SuccessNotifier(SigninCallback signinCallback) {
        this.signinCallback = signinCallback;
    }

    @Override
    public void run() {
        if (signinCallback.callback != null)
            signinCallback.callback.onSuccess();
    }
}
