/*
 * Stand-in, not the real thing: a plain local replacement for a class of an outside analytics
 * SDK (com.selredex.sdk.report) that cannot be had. It only keeps the values given to it; no
 * code here opens a connection or sends anything anywhere.
 */
package com.selredex.sdk.report;

/** The SDK's settings: keeps the report server it is given. */
public class QHConfig {

    private static ReportServerAddress sReportServer;

    public static synchronized void setReportServer(ReportServerAddress address) {
        sReportServer = address;
    }
}
