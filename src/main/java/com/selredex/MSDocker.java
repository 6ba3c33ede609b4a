/*
 * Holds a volatile, globally shared share flag and the string keys used for intent extras.
 */
package com.selredex;

public class MSDocker {

    public static volatile boolean isShareEnabled = false;
    public static final String EXTRA_INITIATIVE_START = "initiative_start";
    public static final String EXTRA_APP_CLICK_START = "app_start";
    public static final String EXTRA_360OS_KILL_TYPE = "type";
}
