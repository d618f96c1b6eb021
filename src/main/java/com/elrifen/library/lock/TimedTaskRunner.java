/*
 * Holds at most one pending CallbackTask, which pairs a VarargsTask with a default result and a
 * callback. The callback form of schedule installs that task, and runTask runs it. The task-only
 * form of schedule posts a follow-up step on it 250 ms later. finish and fail post the success or
 * failure task after the same delay and clear the slot, so later finish, fail or follow-up calls
 * do nothing until schedule runs again.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;

public abstract class TimedTaskRunner extends BaseComponent {
    private static final long TIME_OFF = 250;
    public TaskQueue task;

    public final void schedule(VarargsTask<?> task) {
        if (this.task != null) {
            ((CallbackTask) this.task).postTask(TIME_OFF, task);
        }

    }

    @SafeVarargs
    public final <P, T> void schedule(VarargsTask<P> task, T result, AlfredCallback<T, AlfredError> callback, P... args) {
        // Arguments replace task.args only when at least one is given, so a call without arguments
        // keeps the task's existing args.
        if (args != null && args.length > 0) {
            task.args = args;
        }

        // Replaces any pending task without completing it.
        this.task = new CallbackTask<>(task, result, callback);
    }

    public final void fail(AlfredError error) {
        if (task != null) {
            ((CallbackTask) task).failTask.args = new AlfredError[]{error};
            ((CallbackTask) task).postTask(TIME_OFF, ((CallbackTask) task).failTask);
            task = null;
        }
    }

    public final Object getResult() {
        return task != null ? ((CallbackTask) task).defaultResult : null;
    }

    public final void runTask() {
        if (task != null) {
            task.run();
        }
    }

    public final void finish() {
        if (task != null) {
            CallbackTask task = (CallbackTask) this.task;
            task.postTask(TIME_OFF, task.successTask);
            this.task = null;
        }
    }
}
