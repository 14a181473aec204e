/*
 * Gives ad plug-ins a base with empty lifecycle, login, pay and exit hooks for subclasses to
 * override, plus helpers that read ad settings and keep values in CacheStore under an "ad_"
 * prefix. onApplicationCreate records the channel and, on first run, the local day number;
 * isNextDayStay and isWeekStay compare today's day number against it. A subclass fills report
 * slots with putReportParam and then calls sendReport. sendReport fills in the shared slots,
 * blanks any gaps, starts a fresh array for the next report and sends the filled one through
 * HttpClient.API.
 */
package com.melrolor.group.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Base of the ad plug-ins: event hooks (no-ops) and helpers.
 * Report array: [0] "at", [1] event ("1" launch, "2" oaid, "3" register, "4" pay), [2] game_id, [3] channel,
 * [4] ad plug-in, [5] ad app id, [6] time (s), [7] oaid, [8] user_id, [9] amount, [10] order_id.
 */
public abstract class AdPlugin {

    /**
     * Cache key, stored as "ad_first_day", for the local day number of the first
     * onApplicationCreate; this class writes it only while it is empty.
     */
    private static final String KEY_FIRST_DAY = "first_day";

    private Context context;
    private String channel;
    /**
     * Pending report slots, filled by putReportParam and swapped for a new array by each
     * sendReport.
     */
    private JSONArray report = new JSONArray();

    /**
     * Must run before sendReport so the channel lands in slot 3; a null channel is sent as an
     * empty string.
     */
    public void onApplicationCreate(Application application, String channel) {
        this.channel = channel;
        if (TextUtils.isEmpty(getValue(KEY_FIRST_DAY))) {
            putValue(KEY_FIRST_DAY, String.valueOf(today()));
        }
    }

    public void onActivityCreate(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onPermissionGranted(Activity activity, String[] permissions) {
    }

    public void onPermissionDenied(Activity activity, String[] permissions) {
    }

    public void onRoleEvent(Context context, JSONObject gameRole) {
    }

    public void onLoginResult(int code, JSONObject user) {
    }

    public void onPayResult(int payResult, JSONObject pay) {
    }

    public void onExit(int code) {
    }

    /**
     * Stores the application context of whatever context is passed in, rather than the context
     * itself.
     */
    protected void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    protected String getChannel() {
        return channel;
    }

    /**
     * [0] ad plug-in, [1] ad app id, [2] ad app name
     */
    protected String[] getAdConfig() {
        return new String[]{HttpClient.API.getSetting("ad_plugin"), HttpClient.API.getSetting("ad_app_id"),
                HttpClient.API.getSetting("ad_app_name")};
    }

    protected void log(String msg) {
        Logger.logDebug(getClass().getSimpleName() + ": " + msg);
    }

    /**
     * JSONArray.put(index, ...) pads every slot below index with null, and sendReport later turns
     * those into empty strings; e.g. putting slot 9 on an empty array leaves slots 0 to 8 null
     * until then, and a negative index throws JSONException.
     */
    protected void putReportParam(int index, String value) throws JSONException {
        report.put(index, value);
    }

    protected void sendReport() throws JSONException {
        // The array is swapped out before it is filled, so params put after this point go into the
        // next report rather than this one.
        JSONArray array = report;
        report = new JSONArray();
        array.put(0, "at");
        array.put(2, HttpClient.API.getGameId());
        array.put(3, channel == null ? "" : channel);
        String[] config = getAdConfig();
        array.put(4, config[0]);
        array.put(5, config[1]);
        // Slot 6 is Unix time in whole seconds; e.g. 5 999 ms gives "5".
        array.put(6, String.valueOf(System.currentTimeMillis() / 1000));
        // Every slot still null, whether unset or a gap left by putReportParam, becomes "", so the
        // server gets a dense array of strings; slot 1 and slots 7 to 10 are empty unless the
        // subclass set them.
        for (int i = 0; i < array.length(); i++) {
            if (array.isNull(i)) {
                array.put(i, "");
            }
        }
        // The result is only logged, and the response is closed to release its connection.
        HttpClient.API.request("", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log("report failed " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                log("report sent " + response.code());
                response.close();
            }
        }, array);
    }

    /**
     * True only on the day after the first-run day; stayDays gives -1 when no number is stored, so
     * both stay checks are false then.
     */
    protected boolean isNextDayStay() {
        return stayDays() == 1;
    }

    /**
     * True only exactly seven days after the first-run day, not on any later day.
     */
    protected boolean isWeekStay() {
        return stayDays() == 7;
    }

    protected boolean isPurchaseReportEnabled() {
        return true;
    }

    protected String getValue(String key) {
        return CacheStore.CACHE.getString("ad_" + key);
    }

    protected void putValue(String key, String value) {
        CacheStore.CACHE.putString("ad_" + key, value);
    }

    /**
     * Difference in local day numbers; any parse failure, including a missing value
     * (Long.parseLong(null) throws NumberFormatException), gives -1.
     */
    private long stayDays() {
        try {
            return today() - Long.parseLong(getValue(KEY_FIRST_DAY));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Shifts UTC millis by the current zone offset, daylight time included, before dividing, so
     * the day number changes at local midnight; e.g. in UTC+8, 20:00 UTC already falls on the next
     * day number.
     */
    private static long today() {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS;
    }
}
