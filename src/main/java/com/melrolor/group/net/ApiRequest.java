package com.melrolor.group.net;

import android.app.Activity;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.RequestCallback;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.sdk.api.network.NetworkConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's own requests: the config at start, the install report, the version check, the notice,
 * the role reports and the account requests of AccountChannel
 */
public class ApiRequest {

    /**
     * At start: the config (its reply is kept for NetworkConfig, then the version check and the
     * notice go to the channel's handleResult) and, once, the install report.
     * The callback gets the config array, or the failure.
     */
    public static void init(Activity activity, ResultCallback<JSONArray> callback) {
        JSONArray config = new JSONArray();
        config.put("aa");
        config.put(HttpClient.API.getGameId());
        config.put(HttpClient.API.getDeviceParams());
        JSONArray[] groups = new JSONArray[]{config};
        HttpClient.API.request("", new DynamicCallback(groups, callback != null ? callback : new ResultCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        }), groups);
        if (TextUtils.isEmpty(CacheStore.CACHE.getFlag("key_install"))) {
            JSONArray install = new JSONArray();
            install.put("ab");
            install.put(HttpClient.API.getGameId());
            install.put(HttpClient.API.getDeviceParams());
            HttpClient.API.request("", new InstallCallback(install), install);
        }
    }

    /**
     * After the config: the version check and, when NetworkConfig allows it, the notice
     */
    static void requestData(ResultCallback<JSONObject> callback) {
        JSONArray update = new JSONArray();
        update.put("ac");
        update.put(HttpClient.API.getGameId());
        update.put(HttpClient.API.getSetting("sdk_version"));
        JSONArray[] groups = new JSONArray[]{update};
        HttpClient.API.request("", new UpdateCallback(groups, callback), groups);
        if (NetworkConfig.shouldShowNotice()) {
            JSONArray notice = new JSONArray();
            notice.put("al");
            notice.put(HttpClient.API.getGameId());
            notice.put(TYSDK.API.getUserID());
            JSONArray[] noticeGroups = new JSONArray[]{notice};
            HttpClient.API.request("", new MessageCallback(noticeGroups, callback), noticeGroups);
        }
    }

    public static void sendRoleEvent(JSONArray array) {
        HttpClient.API.request("", new UploadLogCallback(array), array);
    }

    public static void sendRoleCreate(JSONArray array) {
        HttpClient.API.request("", new CreateUploadCallback(array), array);
    }

    public static void sendRoleRename(JSONArray array) {
        HttpClient.API.request("", new LogCallback(array), array);
    }

    /**
     * Login (is_login "1") or register (is_login "0") of {user_name, user_password (md5), is_login}
     */
    public static void requestAccount(JSONObject account, ResultCallback<JSONObject> callback) {
        JSONArray array = new JSONArray();
        array.put("ae");
        array.put(account.optString("user_name"));
        array.put(account.optString("user_password"));
        array.put(account.optString("is_login"));
        array.put("KD");
        array.put("");
        JSONArray[] groups = new JSONArray[]{array};
        HttpClient.API.request("", new UserCallback(groups, account, callback), groups);
    }

    /**
     * The address of the web login page for the game's data
     */
    public static void requestLogin(JSONObject gameData, RequestCallback callback) {
        JSONArray array = new JSONArray();
        array.put("aj");
        array.put(HttpClient.API.getGameId());
        array.put(gameData == null ? "" : gameData.toString());
        HttpClient.API.request("", callback, array);
    }

    /**
     * An empty reply may be sent again once
     */
    public static boolean canRetry() {
        return true;
    }
}
