/*
 * Static helpers for display size, screen description and network type; getNetworkType reads the
 * active connection from ConnectivityManager and folds it into one of four codes.
 */
package com.melrolor.group.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrolor.sdk.api.util.DeviceUtils;

/**
 * Screen and network facts of the device; the sizes go through DeviceUtils
 */
public class DeviceInfo {

    public static int dpToPx(Resources resources, int dp) {
        return DeviceUtils.dipToPx(resources, dp);
    }

    /**
     * Height of the current display metrics in pixels, which follows the current orientation.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getScreenInfo(Context context) {
        return DeviceUtils.getScreenInfo(context);
    }

    /**
     * 0 none, 1 WIFI, 2 WAP, 3 mobile
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as 0.
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            // For links other than Wi-Fi, the extra info (the APN name on mobile) decides WAP;
            // e.g. "cmwap" gives 2, while "cmnet" or null gives 3.
            String extra = info.getExtraInfo();
            return extra != null && extra.toLowerCase().endsWith("wap") ? 2 : 3;
        } catch (Exception e) {
            return 0;
        }
    }
}
