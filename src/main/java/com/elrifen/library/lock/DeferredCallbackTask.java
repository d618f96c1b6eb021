/*
 * Runnable that schedules the wrapped task's arguments and callback on its session, with null in
 * between, then calls runTask to start it.
 */
package com.elrifen.library.lock;

public class DeferredCallbackTask implements Runnable {

    public final BaseLockSession.SystemIdTask task;

    public DeferredCallbackTask(BaseLockSession.SystemIdTask task) { this.task = task; }

    @Override
    public void run() {
        this.task.session.schedule(this.task.arguments, null, this.task.callback);
        this.task.session.runTask();
    }
}
