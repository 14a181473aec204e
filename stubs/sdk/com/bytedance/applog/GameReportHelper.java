// Stand-in of Toutiao's com.bytedance.applog.GameReportHelper (ad service, not served): logs each game event.
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {

    private static final String TAG = "GameReportHelper";

    public static void onEventCreateGameRole(String roleId) {
        Log.d(TAG, "onEventCreateGameRole " + roleId);
    }

    public static void onEventRegister(String method, boolean success) {
        Log.d(TAG, "onEventRegister " + method + " " + success);
    }

    /**
     * Only id, num, currency, success and amount are logged; type, name and channel are ignored
     * here, whereas the Toutiao SDK reports them with the purchase event.
     */
    public static void onEventPurchase(String type, String name, String id, int num, String channel, String currency,
                                       boolean success, int amount) {
        Log.d(TAG, "onEventPurchase " + id + " " + num + " " + currency + " " + success + " " + amount);
    }
}
