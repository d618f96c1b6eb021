/*
 * Buffers log entries in memory and appends them as one JSON object per line to cache.log under
 * the app cache dir. A separate read pass waits for a validated network, parses the file back,
 * hands the entries to LogUploader, then deletes the file and reopens it. Both threads use
 * logQueue as their shared lock. They also share the writer field, which the read pass closes and
 * replaces. Each thread starts only on demand: the writer from enqueue, the reader from
 * LogReadThreadStarter. Each ends on its own after an idle or offline minute.
 */
package com.elrifen.library.log2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.socket.AssetUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class LogFileWriter extends BaseComponent {

    public static volatile LogFileWriter instance = null;
    /**
     * Static and used as the monitor for every file access, so writer threads and the read thread
     * never touch the file at once.
     */
    public static final LinkedBlockingQueue<LogEntry> logQueue = new LinkedBlockingQueue<>();
    public File logFile;
    /**
     * Replaced by LogReadThread after each upload; only read or swapped while holding logQueue.
     */
    public BufferedWriter writer;
    public Thread writeThread;
    public Thread readThread;
    public Gson gson;

    public LogFileWriter() {
        init();
    }

    public static LogFileWriter getInstance() {
        if (instance == null) {
            synchronized (LogFileWriter.class) {
                if (instance == null) {
                    instance = new LogFileWriter();
                }
            }
        }
        return instance;
    }

    /**
     * Adding and the liveness check share one lock, so an idle writer thread that has just cleared
     * writeThread cannot miss this entry.
     */
    public void enqueue(String level, String tag, String msg, String desc) {
        synchronized (logQueue) {
            logQueue.add(new LogEntry(level, tag, msg, desc));
            if (writeThread == null || !writeThread.isAlive()) {
                writeThread = new LogWriteThread();
                writeThread.start();
            }
        }
    }

    /**
     * Opens the file in append mode so entries from earlier runs stay until uploaded. Any
     * exception is swallowed, which leaves writer and gson unset.
     */
    public final void init() {
        try {
            logFile = new File(AssetUtils.getCacheDirPath() + "/keep/cache.log");
            trace("# logFile path: %s", logFile.getPath());
            trace("# logFile size: %d bytes", logFile.length());
            if (!logFile.getParentFile().exists()) {
                trace("# Mkdirs \"%s\" %s", logFile.getParentFile().getPath(), logFile.getParentFile().mkdirs() ? "success" : "failed!");
            }
            if (!logFile.exists()) {
                trace("# Create \"%s\" %s", logFile.getPath(), logFile.createNewFile() ? "success" : "failed!");
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
            gson = new Gson();
        } catch (Exception e) {
        }
    }

    public class LogWriteThread extends Thread {
        @Override
        public void run() {
            try {
                trace("### LogWriteThread running ...");
                long t1 = SystemClock.elapsedRealtime();
                for (; ; ) {
                    // Sleeping before each drain batches up to a second of entries per pass.
                    Thread.sleep(1000L);
                    synchronized (logQueue) {
                        try {
                            LogEntry entry;
                            while ((entry = logQueue.poll()) != null) {
                                writer.write(gson.toJson(entry));
                                writer.newLine();
                                // Flushing per entry keeps the file current even if the process
                                // dies mid-batch.
                                writer.flush();
                                // Reset per written entry, so the 60 s idle limit counts from the
                                // last write, not from thread start.
                                t1 = SystemClock.elapsedRealtime();
                            }
                        } catch (IOException e) {
                        }
                    }
                    // The exit is decided under the queue lock: an entry enqueued since the drain
                    // keeps the thread running, and once writeThread is cleared enqueue starts one.
                    if (SystemClock.elapsedRealtime() - t1 > 60000) {
                        synchronized (logQueue) {
                            if (!logQueue.isEmpty()) continue;
                            writeThread = null;
                        }
                        warn("### LogWriteThread hasn't worked for a long time, exit!");
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the queue lock for its whole run except while it waits (up to 60 s) for a network, so
     * writes go on while it waits and block only while it reads, uploads and truncates the file.
     */
    public class LogReadThread extends Thread {
        @Override
        public void run() {
            try {
                synchronized (logQueue) {
                    trace("### LogReadThread running ...");
                    long t1 = SystemClock.elapsedRealtime();
                    if (logFile == null || !logFile.exists() || logFile.length() == 0) {
                        warn("### Nothing to read, LogReadThread finish!");
                        return;
                    }
                    for (; ; ) {
                        // A missing ConnectivityManager counts as no network.
                        ConnectivityManager cm = (ConnectivityManager) AlfredInitializer.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        boolean valid = true;
                        if (cm != null) {
                            // before M the network is assumed to be usable
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                                // Only a network with NET_CAPABILITY_VALIDATED is used; a
                                // connected but unvalidated one keeps the thread waiting.
                                if (nc == null || (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
                                    valid = false;
                                }
                            }
                        } else {
                            valid = false;
                        }
                        if (!valid) {
                            // t1 is set once at start, so the thread gives up about 60 s after it
                            // began if no usable network appears.
                            if (SystemClock.elapsedRealtime() - t1 > 60000) {
                                warn("### LogReadThread hasn't worked for a long time, exit!");
                                break;
                            }
                            logQueue.wait(1000L);
                            continue;
                        }
                        ArrayList<LogEntry> logs = new ArrayList<>();
                        BufferedReader reader = null;
                        try {
                            String logJsonString;
                            reader = new BufferedReader(new FileReader(logFile));
                            while ((logJsonString = reader.readLine()) != null) {
                                // A line that fails to parse is skipped alone, so one corrupt line
                                // does not lose the rest.
                                try {
                                    LogEntry entry = gson.fromJson(logJsonString, LogEntry.class);
                                    logs.add(entry);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // In finally, so entries read before an I/O error are still uploaded
                            // and the file is still reset.
                            try {
                                trace("### Read from logFile %d lines data, cost %d ms", logs.size(), SystemClock.elapsedRealtime() - t1);
                                if (logs.size() > 0) {
                                    LogUploader.getInstance().upload(logs);
                                }
                                if (reader != null) {
                                    reader.close();
                                }
                                // The writer is closed before the delete so its handle no longer
                                // points at the removed file. The new writer then appends to a
                                // fresh cache.log.
                                if (writer != null) {
                                    writer.close();
                                    writer = null;
                                }
                                trace("# Delete \"%s\" %s", logFile.getPath(), logFile.delete() ? "success" : "failed!");
                                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
                            } catch (Exception e) {
                            }
                        }
                        warn("### LogReadThread finish!");
                        // One upload pass per thread; later uploads need another
                        // LogReadThreadStarter call.
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
