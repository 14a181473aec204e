/*
 * Writes logs to logcat under a single tag. Debug messages get the calling thread, class, method,
 * file and line appended, and they are printed in chunks only when the shared Logger debug flag
 * set through setDebug is on. They can also be appended to a log file, while error messages are
 * always printed.
 */
package com.melrolor.sdk.api.util;

import android.util.Log;

import java.io.File;

@SuppressWarnings("unused")
public class LogUtils {
    /**
     * When true, logDebug also appends each message to log_gzyx.log in FileUtils.getLogDir(),
     * whether or not debug printing is on.
     */
    private static boolean fileLogEnabled;

    public static void setDebug(boolean debug) {
        com.melrolor.group.util.Logger.setDebugEnabled(debug);
    }

    public static void logDebug(String msg) {
        // Caller info is appended before the debug check, so the stack walk runs even when nothing
        // is printed.
        msg += getCallerInfo();
        if (com.melrolor.group.util.Logger.isDebugEnabled()) {
            // Logcat truncates long entries, so print in chunks
            while (msg.length() > 1993) {
                Log.d("gzyx_sdk", msg.substring(0, 1993));
                msg = msg.substring(1993);
            }
            Log.d("gzyx_sdk", msg);
        }
        if (fileLogEnabled) {
            FileUtils.appendText(msg, new File(FileUtils.getLogDir(), "log_gzyx.log"));
        }
    }

    public static void logError(String msg) {
        Log.e("gzyx_sdk", msg);
    }

    /**
     * Returns the first frame that is not native, not in Thread (getStackTrace itself) and not in
     * LogUtils, which is the code that called the logger; if no frame qualifies it returns null,
     * and the concatenation in logDebug turns that into "null".
     */
    private static String getCallerInfo() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace != null) {
            for (StackTraceElement s : stackTrace) {
                if (!s.isNativeMethod() && !s.getClassName().equals(Thread.class.getName()) && !s.getClassName().equals(LogUtils.class.getName())) {
                    return "[ Thread:" + Thread.currentThread().getName() + ", " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ") ]";
                }
            }
        }
        return null;
    }
}
