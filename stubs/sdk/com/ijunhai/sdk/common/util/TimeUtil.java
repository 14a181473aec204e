/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package com.ijunhai.sdk.common.util;

public final class TimeUtil {
    private TimeUtil() {}

    /** Seconds since the epoch. */
    public static long unixTime() {
        return System.currentTimeMillis() / 1000;
    }
}
