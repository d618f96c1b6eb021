/*
 * Starts a LogReadThread on the LogFileWriter singleton unless one is already running, keeping the
 * new thread in its readThread field.
 */
package com.elrifen.library.log2;

public final class LogReadThreadStarter {

    public static void startReadThread() {
        LogFileWriter logFileWriter = LogFileWriter.getInstance();
        // A thread that has finished is replaced, so each call after one ends triggers a new
        // upload pass.
        if (logFileWriter.readThread == null || !logFileWriter.readThread.isAlive()) {
            logFileWriter.readThread = logFileWriter.new LogReadThread();
            logFileWriter.readThread.start();
        }
    }
}
