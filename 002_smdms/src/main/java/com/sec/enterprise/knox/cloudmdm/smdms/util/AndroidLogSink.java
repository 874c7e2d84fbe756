package com.sec.enterprise.knox.cloudmdm.smdms.util;

import android.util.Log;

public class AndroidLogSink extends LogSink {
    public AndroidLogSink(String name) {
        super(name);
    }

    public boolean isLoggable(int priority) {
        // A sink level of 1 disables output to the Android log entirely
        return super.isLoggable(priority) && this.level != 1;
    }

    public void log(int priority, String tag, String msg) {
        // Filtering uses the raw priority, so priority 1 reaches the Android log only when the
        // level is 0 or below.
        if (isLoggable(priority)) {
            Log.println(mapPriority(priority), tag, msg);
        }
    }

    // Priority 1 has no Android counterpart and is written as VERBOSE
    public int mapPriority(int priority) {
        if (priority == 1) {
            return Log.VERBOSE;
        }
        return priority;
    }
}
