/*
 * Passes the game's calls to the channel that SdkCore holds, and passes the channel's results back
 * to the game's TYCallback through one listener. init must run first. It keeps the callback,
 * starts SdkCore once per Application and attaches the listener to the channel; the listener uses
 * the callback, and most methods go through impl(). A login result is kept as the current user
 * until an account switch drops it. Login, payment, exit, role and resume/pause events also reach
 * the ad Loader. The OAID is saved in CacheStore, and the SDK version is read from the settings.
 */
package com.melrolor.group.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melrolor.group.base.BaseChannel;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.ResultListener;
import com.melrolor.group.context.SdkCore;
import com.melrolor.group.loader.Loader;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.util.HashUtil;
import com.melrolor.group.util.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The game's API: forwards the game's calls to the channel and the channel's results to the game
 */
public enum TYSDK {
    API;

    private static final String KEY_OAID = "key_oaid";

    /**
     * Set by init. The listener calls it without a check, so init must come before any channel
     * result.
     */
    private TYCallback callback;
    /**
     * The data of the last login result, dropped on an account switch; getUserID reads user_id
     * from it.
     */
    private JSONObject userInfo;
    private Application application;

    /**
     * Handed to the channel in init. For login, payment and exit the Loader hears first and the
     * game second; errors are only logged.
     */
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onSwitchAccount(int code) {
            // Cleared before the game hears, so getUserID returns null from then on.
            userInfo = null;
            callback.switchAccountNotify(code);
        }

        @Override
        public void onLoginResult(int code, JSONObject data) {
            // Kept whatever the code is, so the data of a failed login also becomes userInfo.
            userInfo = data;
            Loader.getInstance.onLoginResult(code, data);
            callback.loginNotify(code, data);
        }

        @Override
        public void onExitResult(int code) {
            Loader.getInstance.onExit(code);
            callback.exitGame(code);
        }

        @Override
        public void onRealNameResult(int code, JSONObject data) {
            callback.realNameNotify(code, data);
        }

        @Override
        public void onPayResult(int code, JSONObject data) {
            Loader.getInstance.onPayResult(code, data);
            callback.payNotify(code, data);
        }

        @Override
        public void onError(int code, JSONObject data) {
            Logger.logDebug("onError " + code + " " + data);
        }
    };

    private BaseChannel impl() {
        return SdkCore.getInstance.getImpl();
    }

    public void init(Activity activity, TYCallback callback) {
        this.callback = callback;
        // SdkCore is started only when the Application changes, so init for a new Activity of the
        // same app only re-attaches the channel and reports the activity.
        if (application != activity.getApplication()) {
            application = activity.getApplication();
            SdkCore.getInstance.init(application);
        }
        impl().attach(activity, listener);
        SdkCore.getInstance.onActivityCreated(activity);
    }

    public void onCreate(Activity activity, Bundle bundle) {
        impl().onCreate(activity, bundle);
    }

    public void login(Activity activity) {
        impl().login(activity, null);
    }

    public String getUserID() {
        // optString gives an empty string when user_id is missing; the result is null only before
        // login or after a switch.
        return userInfo == null ? null : userInfo.optString("user_id");
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    /**
     * md5 of the order's k=v pairs sorted by key, joined by '&', then "&key=" and the key
     */
    public String getSign(JSONObject order, String key) {
        // For {b:2, a:1} and key k the signed text is a=1&b=2&key=k. The keys are sorted so the
        // sign does not depend on the JSON's key order.
        List<String> keys = new ArrayList<>();
        Iterator<String> it = order.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append('=').append(order.opt(k)).append('&');
        }
        sb.append("key=").append(key);
        return HashUtil.md5(sb.toString());
    }

    public void pay(Activity activity, JSONObject order) {
        impl().onPay(activity, order);
    }

    public void reportData(Activity activity, JSONObject data) {
        impl().reportRoleInfo(activity, data);
        // Role data reaches the channel twice, as a report and as role data with code 0, and then
        // goes to the ad plug-in.
        impl().onRoleData(0, data);
        Loader.getInstance.onRoleEvent(activity, data);
    }

    public void switchAccount(Activity activity) {
        impl().onLogout(activity);
    }

    public void showTrigAntiIndulgence(Activity activity, int status) {
        impl().onStatusChanged(activity, status);
    }

    public void exitGame(Activity activity) {
        impl().onExit(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        impl().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        impl().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onRestart(Activity activity) {
        impl().onRestart(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        impl().onNewIntent(activity, intent);
    }

    public void onResume(Activity activity) {
        impl().onResume(activity);
        Loader.getInstance.onResume(activity);
    }

    public void onPause(Activity activity) {
        impl().onPause(activity);
        Loader.getInstance.onPause(activity);
    }

    public void onStart(Activity activity) {
        impl().onStart();
    }

    public void onStop(Activity activity) {
        impl().onStop();
    }

    public void onDestroy(Activity activity) {
        impl().onDestroy(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        impl().onFocusChanged(activity, hasFocus);
    }

    public void onConfigurationChanged(Activity activity, Configuration configuration) {
        impl().onConfigurationChanged(activity, configuration);
    }

    /**
     * Read through getString, so a value kept in memory wins over the saved one; the device
     * parameters of each request include it.
     */
    public String getOAID() {
        return CacheStore.CACHE.getString(KEY_OAID);
    }

    public void setOAID(String oaid) {
        CacheStore.CACHE.putString(KEY_OAID, oaid);
    }

    /**
     * Null while the settings file cannot be read yet, that is before SdkCore has a context.
     */
    public String getSdkVersionName() {
        return HttpClient.API.getSetting("sdk_version");
    }
}
