/*
 * Fans each message out to every registered LogSink with a fixed priority per method, 1 for
 * system, 2 verbose up to 6 error, leaving filtering to each sink's isLoggable. Sinks must be
 * registered through addLogger before messages reach any output, and with no sinks the logging
 * calls do nothing. Under the base default level of 2, system messages are rejected unless a sink
 * overrides isLoggable or lowers its level.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public final class Logger {
    private static ArrayList<LogSink> loggers = new ArrayList();

    public static synchronized boolean addLogger(LogSink logger) {
        // Rejects null and any sink already present by equals, returning true only when the sink
        // was added.
        return logger != null ? !loggers.contains(logger) ? loggers.add(logger) : false : false;
    }

    public static void verbose(String tag, String msg) {
        Iterator it = loggers.iterator();
        while (it.hasNext()) {
            ((LogSink) it.next()).log(2, tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        Iterator it = loggers.iterator();
        while (it.hasNext()) {
            ((LogSink) it.next()).log(3, tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Iterator it = loggers.iterator();
        while (it.hasNext()) {
            ((LogSink) it.next()).log(4, tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Iterator it = loggers.iterator();
        while (it.hasNext()) {
            ((LogSink) it.next()).log(5, tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Iterator it = loggers.iterator();
        while (it.hasNext()) {
            ((LogSink) it.next()).log(6, tag, msg);
        }
    }

    public static void system(String tag, String msg) {
        Iterator it = loggers.iterator();
        while (it.hasNext()) {
            ((LogSink) it.next()).log(1, tag, msg);
        }
    }

    /**
     * Returns "" for null and for any throwable whose cause chain contains an
     * UnknownHostException, otherwise the full printed stack trace including causes.
     */
    public static String getStackTraceString(Throwable tr) {
        String str = "";
        if (tr != null) {
            Throwable t = tr;
            while (t != null) {
                if (t instanceof UnknownHostException) {
                    return str;
                }
                t = t.getCause();
            }
            Writer sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            return sw.toString();
        }
        return str;
    }
}
