/*
 * logDebug and logError forward to LogUtils without checking debugEnabled, so the flag matters
 * only to code that reads isDebugEnabled.
 */
package com.melrolor.group.util;

import com.melrolor.sdk.api.util.LogUtils;

/**
 * Owns the debug flag; the log lines go through LogUtils
 */
public class Logger {
    /**
     * Static and unsynchronized; false until setDebugEnabled is called.
     */
    private static boolean debugEnabled;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logDebug(String msg) {
        LogUtils.logDebug(msg);
    }

    public static void logError(String msg) {
        LogUtils.logError(msg);
    }
}
