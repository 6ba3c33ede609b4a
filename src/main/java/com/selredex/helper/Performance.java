package com.selredex.helper;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;

/**
 * Watches the main thread: while logging is enabled, each main-looper message that takes longer
 * than SLOW_MESSAGE_MS to dispatch is logged with its duration.
 */
public final class Performance {

    private static final String TAG = "Performance";
    private static final long SLOW_MESSAGE_MS = 100;

    private static Looper sMainLooper;
    private static boolean sLogEnabled;

    private Performance() {
    }

    public static synchronized void init(Context context) {
        sMainLooper = context.getMainLooper();
        if (sLogEnabled) {
            sMainLooper.setMessageLogging(new SlowMessagePrinter());
        }
    }

    /** Turns the slow-message log of the main looper on or off. */
    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
        if (sMainLooper != null) {
            sMainLooper.setMessageLogging(enabled ? new SlowMessagePrinter() : null);
        }
    }

    /** Looper prints ">>>>> Dispatching ..." before and "<<<<< Finished ..." after each message. */
    private static final class SlowMessagePrinter implements Printer {
        private long start;

        @Override
        public void println(String line) {
            if (line.startsWith(">>>>>")) {
                start = SystemClock.uptimeMillis();
            } else if (line.startsWith("<<<<<") && start != 0) {
                long took = SystemClock.uptimeMillis() - start;
                start = 0;
                if (took > SLOW_MESSAGE_MS) {
                    Log.w(TAG, "main thread busy " + took + " ms: " + line);
                }
            }
        }
    }
}
