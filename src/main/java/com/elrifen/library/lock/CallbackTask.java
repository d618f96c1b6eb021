/*
 * Pairs a task to run with a callback, plus two ready-made tasks that hand a result or an error to
 * that callback. run only posts the wrapped task, passing 250 to postTask. successTask and
 * failTask are public so other code can post them to complete the callback, and both skip the call
 * when the callback is null.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;

public class CallbackTask<T> extends BaseComponent implements TaskQueue<T> {

    public final VarargsTask<?> task;

    public final T defaultResult;

    public final AlfredCallback<T, AlfredError> callback;

    /**
     * Delivers args[0] on success, or defaultResult when called with no arguments. defaultResult
     * is null when the two-argument constructor was used. After delivery it clears its stored
     * args.
     */
    public final VarargsTask<T> successTask = new VarargsTask<T>() {
        @Override
        public void execute(T... args) {
            if (args == null || args.length == 0) {
                if (callback != null) callback.onSucc(defaultResult);
            } else {
                if (callback != null) callback.onSucc(args[0]);
            }
            this.args = null;
        }
    };

    public final VarargsTask<AlfredError> failTask = new VarargsTask<AlfredError>() {
        @Override
        public void execute(AlfredError... args) {
            if (callback != null) callback.onFail(args[0]);
            this.args = null;
        }
    };

    public CallbackTask(VarargsTask<?> task, AlfredCallback<T, AlfredError> callback) {
        this.task = task;
        this.defaultResult = null;
        this.callback = callback;
    }

    public CallbackTask(VarargsTask<?> task, T result,
                        AlfredCallback<T, AlfredError> callback) {
        this.task = task;
        this.defaultResult = result;
        this.callback = callback;
    }

    @Override
    public void run() {
        postTask(250, task);
    }
}
