/*
 * When the lock confirms a schedule clear, clears the key's local schedule and then posts the
 * manager's updateKeyTask with that key. A failure is cast to AlfredError and handed to the
 * manager's fail method.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.lock.LockKeyManager.KeyScheduleOwner;
import com.elrifen.library.model.AlfredError;

public class ScheduleClearCallback implements AlfredCallback {

  public final KdsLockKey key;
  public final KeyScheduleOwner owner;

  public ScheduleClearCallback(KeyScheduleOwner owner,
                               KdsLockKey key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public void onSucc(Object o) {
    key.clearSchedule();
    owner.manager.postTask(owner.manager.updateKeyTask, key);
  }

  @Override
  public void onFail(Object o) {
    AlfredError error = (AlfredError) o;
    owner.manager.fail(error);
  }

}
