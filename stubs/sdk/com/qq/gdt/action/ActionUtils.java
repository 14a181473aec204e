// Stand-in of GDT's com.qq.gdt.action.ActionUtils (Tencent ad service, not served): logs each game event.
package com.qq.gdt.action;

import android.util.Log;

/**
 * Only logs each event, where the real GDT ActionUtils reports it to Tencent's ad tracking.
 */
public class ActionUtils {

    private static final String TAG = "ActionUtils";

    public static void onCreateRole(String roleName) {
        Log.d(TAG, "onCreateRole " + roleName);
    }

    public static void onUpdateLevel(int level) {
        Log.d(TAG, "onUpdateLevel " + level);
    }

    public static void onRegister(String method, boolean success) {
        Log.d(TAG, "onRegister " + method + " " + success);
    }

    public static void onPurchase(String type, String name, String id, int num, String channel, String currency,
                                  int value, boolean success) {
        Log.d(TAG, "onPurchase " + id + " " + num + " " + currency + " " + value + " " + success);
    }
}
