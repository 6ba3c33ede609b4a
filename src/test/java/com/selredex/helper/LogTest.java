/*
 * Logs three entries through helper.Log, then polls ShadowLog until they appear, because printing
 * happens on another thread. The test checks their order, their levels and their text.
 */
package com.selredex.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The project logs through helper.Log, whose LogRunnable prints on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void callsArePrintedInOrderAndFormattedOnlyWithArguments() throws Exception {
        String tag = "LogTest";
        Log.i(tag, "callingPid : %d,  curPid %d", new Object[]{7, 8});
        // This call has no arguments, so the message must come out exactly as written, including
        // the lone %.
        Log.w(tag, "progress 100%");
        Log.e(tag, "failed", new IllegalStateException("no stub"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Polls at most 500 times, 10 ms apart (about five seconds), and stops as soon as three
        // entries have arrived.
        for (int i = 0; i < 500 && logs.size() < 3; i++) {
            Thread.sleep(10);
            logs = ShadowLog.getLogsForTag(tag);
        }
        assertEquals(3, logs.size());
        assertEquals(android.util.Log.INFO, logs.get(0).type);
        assertEquals("callingPid : 7,  curPid 8", logs.get(0).msg);
        assertEquals(android.util.Log.WARN, logs.get(1).type);
        assertEquals("progress 100%", logs.get(1).msg);
        assertEquals(android.util.Log.ERROR, logs.get(2).type);
        // The error entry starts with the message, a newline and the exception's toString. The
        // full text is given as the failure message.
        assertTrue(logs.get(2).msg, logs.get(2).msg.startsWith("failed\njava.lang.IllegalStateException: no stub"));
    }
}
