package com.elrifen.library.log2;

/**
 * One log line of the cache file, stored as JSON.
 */
public class LogEntry {
    public String level;
    public String tag;
    public String msg;
    public String desc;

    /**
     * No field is checked, so any of them may be null.
     */
    public LogEntry(String level, String tag, String msg, String desc) {
        this.level = level;
        this.tag = tag;
        this.msg = msg;
        this.desc = desc;
    }
}
