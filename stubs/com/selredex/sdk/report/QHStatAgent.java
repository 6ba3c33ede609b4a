/*
 * Stand-in, not the real thing: a plain local replacement for a class of an outside analytics
 * SDK (com.selredex.sdk.report) that cannot be had. It only keeps the values given to it; no
 * code here opens a connection or sends anything anywhere.
 */
package com.selredex.sdk.report;

import android.content.Context;

/**
 * The SDK's entry point: init keeps the application context, survivalFeedback counts the
 * "app alive" feedbacks asked for. Nothing is reported.
 */
public class QHStatAgent {

    private static Context sContext;
    private static int sSurvivalFeedbacks;

    public static synchronized void init(Context context) {
        sContext = context;
    }

    public static synchronized void survivalFeedback(Context context) {
        sSurvivalFeedbacks++;
    }
}
