/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package com.ijunhai.sdk.common.util;

public final class Log {
    private static final String TAG = "chameleon";

    private Log() {}

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
