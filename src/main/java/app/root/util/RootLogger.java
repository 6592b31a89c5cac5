package app.root.util;

import android.util.Log;

/**
 * Log of the root detection, under the tag "RootDetector".
 */
public final class RootLogger {

    public static final String TAG = "RootDetector";

    private RootLogger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs the check that called it (class, method and line), when a root indicator was found.
     */
    public static void trace() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            StackTraceElement caller = stack[1];
            Log.d(TAG, "root indicator at " + caller.getClassName() + "." + caller.getMethodName()
                    + ":" + caller.getLineNumber());
        }
    }
}
