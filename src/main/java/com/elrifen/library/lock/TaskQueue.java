/*
 * Single-method interface for a runnable task, which TimedTaskRunner holds and runs from runTask.
 */
package com.elrifen.library.lock;

public interface TaskQueue<T> {
    void run();
}
