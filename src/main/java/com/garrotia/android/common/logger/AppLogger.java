package com.garrotia.android.common.logger;

import android.util.Log;

/**
 * Writes the app's log lines to the platform log.
 */
public class AppLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
