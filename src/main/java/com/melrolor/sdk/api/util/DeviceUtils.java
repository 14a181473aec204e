/*
 * Static helpers that read device and package information from an Android Context. They return the
 * app's version name, convert dip to pixels, and build a text report of screen size and density.
 * Each call queries the system again and keeps no state between calls.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class DeviceUtils {


    /**
     * Falls back to "1.0" only when the package lookup throws NameNotFoundException. Otherwise it
     * returns the versionName recorded for this package.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "1.0";
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * The cast truncates toward zero. For example, at density 1.5, 10.5 dip is 15.75 px and is
     * returned as 15.
     */
    static public int dipToPx(Resources r, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * The dp rows divide pixels by density and truncate, so 1080 px at density 3.0 gives 360. The
     * returned text starts with a newline, and every row ends with one.
     */
    public static String getScreenInfo(Context activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：480px）
        int screenHeight = dm.heightPixels; // 屏幕高（像素，如：800px）
        float density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
        int densityDpi = dm.densityDpi; // 屏幕密度dpi（120 / 160 / 240）
        return new StringBuffer("\n")

                .append("屏幕宽度（像素）：").append(screenWidth).append("\n")

                .append("屏幕高度（像素）：").append(screenHeight).append("\n")

                .append("屏幕密度（0.75 / 1.0 / 1.5）：").append(density).append("\n")

                .append("屏幕密度dpi（120 / 160 / 240）：").append(densityDpi).append("\n")

                .append("屏幕宽度（dp）：").append((int) (screenWidth / density)).append("\n")

                .append("屏幕高度（dp）：").append((int) (screenHeight / density)).append("\n")

                .toString();
    }

}
