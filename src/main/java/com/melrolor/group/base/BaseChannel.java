/*
 * Defines the hooks a channel can override, nearly all of them empty by default, and keeps the
 * ResultListener that attach stores for subclasses to report through. init calls an OAID plugin
 * class by name when the Application starts. reportRoleInfo is the only method doing real work: it
 * turns role events from the game into positional JSON arrays and sends them through ApiRequest.
 */
package com.melrolor.group.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.melrolor.group.callback.ResultListener;
import com.melrolor.group.context.SdkCore;
import com.melrolor.group.net.ApiRequest;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.util.Reflector;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseChannel {
    /**
     * Null until attach or setListener runs, and subclasses call getListener() without a null
     * check.
     */
    private ResultListener listener;

    protected void setListener(ResultListener listener) {
        this.listener = listener;
    }

    protected ResultListener getListener() {
        return listener;
    }

    public void init(Application application) {
        initOaid(application);
    }

    private void initOaid(Application application) {
        // The class is named by a string and called through Reflector, with the Application as its
        // only argument, so this code has no compile-time tie to the plugin.
        Reflector.invokeOnNewInstance("com.melrolor.plugin.oaid.MsaSDK", "initApp", new Class[]{Application.class}, new Object[]{application});
    }

    public void attach(Activity activity, ResultListener listener) {
        setListener(listener);
    }

    public void onCreate(Activity activity, Bundle bundle) {
    }

    public void onConfigurationChanged(Activity activity, Configuration configuration) {

    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onResume(Activity activity) {
    }

    public void login(Activity activity, JSONObject gameData) {
    }

    public void onCustomEvent(Activity activity, String event) {

    }

    public void checkPermissions(Activity activity, String[] permissions) {

    }

    public void onFocusChanged(Activity activity, boolean hasFocus) {

    }


    public void onStatusChanged(Activity activity, int status) {

    }

    public void reportRoleInfo(Context context, JSONObject params) {
        // Values are added in a fixed order with no keys, so changing the order or skipping a
        // field shifts every later position.
        JSONArray array = new JSONArray();
        array.put("ar");
        // params must be non-null. A missing or unrecognised req_type matches no branch, and
        // nothing is sent.
        String req_type = params.optString("req_type");
        array.put(req_type); //行为
        // Example for buy_goods: "ar", the type and five role fields make 7 entries, then seven
        // goods fields bring the total to 14.
        if (req_type.equals("enter_game_data") || req_type.equals("role_upgrade") || req_type.equals("buy_goods")) {
            array.put(params.optString("user_id"));
            array.put(params.optString("role_id"));
            array.put(params.optString("role_level"));
            array.put(params.optString("role_name"));
            array.put(params.optString("server_id"));
            // Only buy_goods reaches this branch; the other two events take the else.
            if (!req_type.equals("enter_game_data") && !req_type.equals("role_upgrade")) {
                array.put(params.optString("cost_currency"));
                array.put(params.optString("cost_bind_currency"));
                array.put(params.optString("currency_remain"));
                array.put(params.optString("bind_currency_remain"));
                array.put(params.optString("goods_num"));
                array.put(params.optString("goods_name"));
                array.put(params.optString("goods_desc"));
            } else {
                array.put(params.optString("member_level"));
                array.put(params.optString("currency"));
                array.put(params.optString("bind_currency"));
                array.put(params.optString("point"));
                array.put(params.optString("role_create_time"));
                array.put(params.optString("last_upgrade_time"));
                // enter_game_data adds three more fields, for 16 entries in all against 13 for
                // role_upgrade.
                if (req_type.equals("enter_game_data")) {
                    array.put(params.optString("power"));
                    array.put(params.optString("is_new"));
                    array.put(params.optString("login_time"));
                }
            }
            ApiRequest.sendRoleEvent(array);
        } else if (req_type.equals("create_role") || req_type.equals("role_rename")) {
            // These two events carry the API name from HttpClient.API instead of level and
            // currency fields, for 11 entries.
            array.put(HttpClient.API.getApiName());
            array.put(params.optString("user_id"));
            array.put(params.optString("role_id"));
            array.put(params.optString("role_name"));
            array.put(params.optString("game_server"));
            array.put(params.optString("op_time"));
            array.put(params.optString("op_ip"));
            array.put(params.optString("nonce_str"));
            array.put(params.optString("attach"));
            if (req_type.equals("role_rename")) {
                // role_rename appends is_sdk as a twelfth entry and goes to a separate endpoint
                // call. create_role stops at 11.
                array.put(params.optString("is_sdk"));
                ApiRequest.sendRoleRename(array);
            } else {
                ApiRequest.sendRoleCreate(array);
            }
        }
    }

    public void showToast(String message) {
        // Uses the SDK core's stored context instead of an activity, with a long duration.
        Toast.makeText(SdkCore.getInstance.getContext(), message, Toast.LENGTH_LONG).show();
    }

    public void onRoleData(int apiType, JSONObject data) {

    }

    public void onLogout(Activity activity) {

    }

    public void onPay(Activity activity, JSONObject jsonObject) {

    }

    /**
     * Empty here. GZPermissionsProject calls it once every permission is held.
     */
    public void requestPermissions(Activity activity, String[] permissions) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onExit(Activity activity) {

    }

    public void onExtraData(Activity activity, JSONObject jsonObject) {

    }


    public void onSaveState(Activity activity) {

    }

    public void onStart() {

    }

    public void onPause(Activity activity) {

    }

    public void onStop() {

    }

    public void onRestart(Activity activity) {

    }

    public void onDestroy(Activity activity) {
    }

    public void onBackPressed(Activity activity) {
    }

    public void onLowMemory(Activity activity) {
    }

    /**
     * Empty by default. GZChannel overrides it to show an update page or a notice.
     */
    public void handleResult(Activity activity, JSONObject result) {
    }

    public void track(String channel) {
    }

}
