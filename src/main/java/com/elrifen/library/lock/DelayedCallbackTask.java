package com.elrifen.library.lock;

public class DelayedCallbackTask implements Runnable {
    public final LockKeyManager.PendingCallback owner;

    public DelayedCallbackTask(LockKeyManager.PendingCallback owner) {
        this.owner = owner;
    }

    /**
     * Re-queues the deferred task and starts the queue; runTask is needed or the task would
     * wait for some other request.
     */
    @Override
    public void run() {
        owner.manager.startRequestWithData(owner.task, owner.template, owner.callback);
        owner.manager.runTask();
    }
}
