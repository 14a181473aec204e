/*
 * Static forwarder that adds no prefix and does not check Logger's debug flag.
 */
package com.melrolor.group.util;

/**
 * Same as Logger.logDebug
 */
public class LogUtil {

    public static void logDebug(String msg) {
        Logger.logDebug(msg);
    }
}
