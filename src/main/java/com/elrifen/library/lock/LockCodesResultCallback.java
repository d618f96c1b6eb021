/*
 * Adapts a lock-codes result for a caller's callback. Success discards the raw result and delivers
 * owner.resolveLock(true) instead, a failure passes the AlfredError through, and with a null
 * callback both outcomes are dropped.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class LockCodesResultCallback implements AlfredCallback {

  public final BaseLockSession owner;
  public final AlfredCallback callback;

  public LockCodesResultCallback(BaseLockSession owner, AlfredCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onSucc(Object o) {
    if (callback != null) {
      callback.onSucc(owner.resolveLock(true));
    }
  }

  @Override
  public void onFail(Object o) {
    AlfredError error = (AlfredError) o;
    if (callback != null) {
      callback.onFail(error);
    }
  }
}
