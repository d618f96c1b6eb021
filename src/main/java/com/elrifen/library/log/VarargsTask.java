package com.elrifen.library.log;

/**
 * A task that runs with the arguments it was posted with.
 */
public abstract class VarargsTask<P> implements Runnable {

    public P[] args;

    @SuppressWarnings("unchecked")
    public abstract void execute(P... args);

    @Override
    public void run() {
        // Uses args as they are at run time; null if they were never set.
        execute(args);
    }
}
