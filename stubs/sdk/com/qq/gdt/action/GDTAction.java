// Stand-in of GDT's com.qq.gdt.action.GDTAction (Tencent ad service, not served): logs what it is told.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {

    private static final String TAG = "GDTAction";

    public static void init(Context context, String userActionSetId, String secretKey, String channel) {
        Log.d(TAG, "init " + userActionSetId + " " + secretKey + " " + channel);
    }

    public static void logAction(String actionType) {
        Log.d(TAG, "logAction " + actionType);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        Log.d(TAG, "logAction " + actionType + " " + actionParam);
    }
}
