/*
 * Captures one log call's level, tag, message, format arguments and throwable, so that
 * Log.printLog receives exactly those values whenever this runnable is run.
 */
package com.selredex.helper;

final class LogRunnable implements Runnable {

    @Override
    public void run() {
        Log.printLog(level, tag, message, args, throwable);
    }

    LogRunnable(int level, String tag, String message, Object args[],
            Throwable throwable) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.args = args;
        this.throwable = throwable;
    }

    final int level;
    final String tag;
    final String message;
    final Object args[];
    final Throwable throwable;

}
