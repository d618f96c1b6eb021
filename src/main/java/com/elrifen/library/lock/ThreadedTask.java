package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;

/**
 * Runs the task on a new thread for each run call, instead of posting it.
 */
public class ThreadedTask<T> extends CallbackTask<T> {

    public ThreadedTask(VarargsTask <?> task, AlfredCallback<T, AlfredError> callback) {
        super(task, callback);
    }

    public ThreadedTask(VarargsTask<?> task, T value, AlfredCallback<T, AlfredError> callback) {
        super(task, value, callback);
    }

    @Override
    public void run() {
        new Thread(task).start();
    }

}
