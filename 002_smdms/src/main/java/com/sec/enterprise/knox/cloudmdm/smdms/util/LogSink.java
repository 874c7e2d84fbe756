/*
 * Base for log outputs: each sink holds a name and a threshold level, default 2, and accepts
 * priorities at or above it.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.util;

public abstract class LogSink {
    protected String loggerName;
    protected int level = 2;

    protected LogSink(String name) {
        this.loggerName = name;
    }

    public abstract void log(int priority, String tag, String msg);

    public boolean isLoggable(int priority) {
        return this.level <= priority;
    }
}
