package com.elrifen.library.log2;

import com.elrifen.library.device2.ByteCodec;

import java.util.List;

/**
 * Sends the cached log entries to the log server, one keep-alive report each.
 */
public class LogUploader {

    public static volatile LogUploader instance;

    public static LogUploader getInstance() {
        // Double-checked locking. The volatile field lets the unlocked first read see a fully
        // built instance.
        if (instance == null) {
            synchronized (LogUploader.class) {
                if (instance == null) instance = new LogUploader();
            }
        }
        return instance;
    }

    /**
     * An entry is (text, device id, device type, mac), as LogFileWriter.enqueue gets them.
     */
    public void upload(List<LogEntry> logs) {
        for (LogEntry entry : logs) {
            // Each entry is passed in the order tag, msg, desc, level. An empty list sends
            // nothing.
            ByteCodec.logServerConfig.keepAlive(entry.tag, entry.msg, entry.desc, entry.level);
        }
    }
}
