// Stand-in of Kuaishou's com.kwai.monitor.log.TurboAgent (ad service, not served): logs each event it is told;
// registerOAIDListener answers with the OAID of the proxy given to init.
package com.kwai.monitor.log;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Every event is only written to the debug log here, whereas the real TurboAgent reports it to its
 * ad service; registerOAIDListener calls the listener at once with the init proxy's OAID, or null.
 */
public class TurboAgent {

    private static final String TAG = "TurboAgent";
    private static TurboConfig config;

    public static void init(TurboConfig turboConfig) {
        config = turboConfig;
        Log.d(TAG, "init " + config.appId + " " + config.appName + " " + config.appChannel + " debug=" + config.enableDebug);
    }

    public static void onAppActive() {
        Log.d(TAG, "onAppActive");
    }

    public static void onNextDayStay() {
        Log.d(TAG, "onNextDayStay");
    }

    public static void onWeekStay() {
        Log.d(TAG, "onWeekStay");
    }

    public static void registerOAIDListener(Context context, OAIDListener listener) {
        String oaid = config == null || config.oaidProxy == null ? null : config.oaidProxy.getOAID();
        Log.d(TAG, "registerOAIDListener " + oaid);
        listener.OnOAIDValid(oaid);
    }

    public static void onGameCreateRole(String roleName) {
        Log.d(TAG, "onGameCreateRole " + roleName);
    }

    public static void onGameUpgradeRole(int level) {
        Log.d(TAG, "onGameUpgradeRole " + level);
    }

    public static void onPageResume(Activity activity) {
        Log.d(TAG, "onPageResume " + activity.getClass().getSimpleName());
    }

    public static void onPagePause(Activity activity) {
        Log.d(TAG, "onPagePause " + activity.getClass().getSimpleName());
    }

    public static void onRegister() {
        Log.d(TAG, "onRegister");
    }

    public static void onPay(double amount) {
        Log.d(TAG, "onPay " + amount);
    }
}
