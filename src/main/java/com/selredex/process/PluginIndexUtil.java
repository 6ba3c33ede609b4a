/*
 * Checks plugin indexes and parses them from process names.
 */
package com.selredex.process;

public final class PluginIndexUtil {


    /**
     * Valid indexes run from 0 to 59 inclusive.
     */
    public static boolean isValidPluginIndex(int index) {
        return index >= 0 && index < 60;
    }

    public static int parsePluginIndex(String processName) {
        String[] splits = processName.split(":");
        // Requires at least one character after Plugin, e.g. com.host:Plugin7 gives 7; any other
        // shape, or a non-numeric rest, gives -1.
        if (splits.length == 2 && splits[1].length() > 6 && splits[1].startsWith("Plugin")) {
            try {
                return Integer.parseInt(splits[1].substring("Plugin".length()));
            } catch (Exception ignored) {

            }
        }
        return -1;
    }
}
