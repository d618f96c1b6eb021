package com.elrifen.library.log;

/**
 * A task that runs with the one value set on it before it is posted.
 */
public abstract class ValueTask<T> implements Runnable {

    public T value;

    public abstract void handle(T value);

    @Override
    public void run() {
        // value is read when the task runs, not when it is posted, so a later assignment wins.
        handle(value);
    }
}
