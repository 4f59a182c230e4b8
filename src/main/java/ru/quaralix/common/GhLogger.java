package ru.quaralix.common;

import android.util.Log;

/**
 * The app's log: each line carries the module tag ("alp", "i80fn", "ma") and goes to
 * android.util.Log under GH_LOGGER, beside the helpers' own Log.v lines.
 */
public class GhLogger {

    private static final String TAG = "GH_LOGGER";

    public static void log(String module, String message) {
        Log.i(TAG, module + ": " + message);
    }

    public static void addLogString(String module, String message) {
        log(module, message);
    }
}
