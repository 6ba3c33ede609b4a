/*
 * All calls reach one worker thread through post, so lines print in call order, and the calling
 * thread neither formats nor writes. Formatting and stack traces are done later in printLog. The
 * worker's queue has no bound.
 */
package com.selredex.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The project's log: each call is handed as a LogRunnable to one background worker,
 * which formats it and prints it through android.util.Log, in the order of the calls.
 */
public final class Log {

    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "selredex-log");
            // A daemon thread never keeps the process alive, so entries still queued at exit may
            // not print.
            thread.setDaemon(true);
            return thread;
        }
    });

    private Log() {
    }

    public static void v(String tag, String msg) {
        post(android.util.Log.VERBOSE, tag, msg, null, null);
    }

    public static void d(String tag, String msg) {
        post(android.util.Log.DEBUG, tag, msg, null, null);
    }

    public static void d(String tag, String format, Object... args) {
        post(android.util.Log.DEBUG, tag, format, args, null);
    }

    public static void i(String tag, String msg) {
        post(android.util.Log.INFO, tag, msg, null, null);
    }

    public static void i(String tag, String format, Object... args) {
        post(android.util.Log.INFO, tag, format, args, null);
    }

    public static void w(String tag, String msg) {
        post(android.util.Log.WARN, tag, msg, null, null);
    }

    public static void w(String tag, String format, Object... args) {
        post(android.util.Log.WARN, tag, format, args, null);
    }

    public static void e(String tag, String msg) {
        post(android.util.Log.ERROR, tag, msg, null, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        post(android.util.Log.ERROR, tag, msg, null, t);
    }

    private static void post(int level, String tag, String msg, Object[] args, Throwable t) {
        // The argument objects are passed by reference and formatted later on the worker, so a
        // value changed after this call prints in its changed state.
        sWorker.execute(new LogRunnable(level, tag, msg, args, t));
    }

    /** Runs on the worker: formats the message with its arguments and prints it. */
    static void printLog(int level, String tag, String msg, Object[] args, Throwable t) {
        String text = msg;
        // Formatting happens only when arguments are given, so a message like "50% done" sent
        // through a one-string overload prints as it is.
        if (text != null && args != null && args.length > 0) {
            text = String.format(text, args);
        }
        // A null message prints as the word null.
        if (text == null) {
            text = "null";
        }
        if (t != null) {
            // The stack trace follows the message on new lines, inside the same log entry.
            text = text + '\n' + android.util.Log.getStackTraceString(t);
        }
        android.util.Log.println(level, tag, text);
    }
}
