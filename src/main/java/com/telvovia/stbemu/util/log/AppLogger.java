package com.telvovia.stbemu.util.log;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class AppLogger {
    private final String tag;

    private AppLogger(String tag) {
        this.tag = tag;
    }

    public static AppLogger getLogger(String tag) {
        return new AppLogger(tag);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
