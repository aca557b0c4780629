/*
 * Debug logging, under the fixed CameraFilter tag or a tag the caller supplies.
 */
package app.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "CameraFilter";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logTag(String tag, String msg) {
        Log.d(tag, msg);
    }
}
