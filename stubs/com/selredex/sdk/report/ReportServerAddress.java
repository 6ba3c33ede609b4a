/*
 * Stand-in, not the real thing: a plain local replacement for a class of an outside analytics
 * SDK (com.selredex.sdk.report) that cannot be had. It only keeps the values given to it; no
 * code here opens a connection or sends anything anywhere.
 */
package com.selredex.sdk.report;

/** The addresses a report server would be reached at; only kept, never contacted. */
public class ReportServerAddress {

    private final String mainAddress;
    private final String feedbackAddress;
    private final String configAddress;

    public ReportServerAddress(String mainAddress, String feedbackAddress, String configAddress) {
        this.mainAddress = mainAddress;
        this.feedbackAddress = feedbackAddress;
        this.configAddress = configAddress;
    }
}
