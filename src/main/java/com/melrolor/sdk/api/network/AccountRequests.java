/*
 * Builds JSON-array request bodies for account operations and passes them to the shared
 * HttpClient, either as asynchronous requests, as signatures or as a file upload. Each body has a
 * leading slot, which is a fixed element or, in submitUserData, the caller's category. The current
 * user ID from TYSDK follows, then the fields specific to that request. fetchUserInfo caches the
 * server reply under "account_userinfo", and NetworkConfig.getUserInfo parses that entry into the
 * ApiInfo that submitUserData sends. submitUserData therefore only carries real profile fields
 * after a successful fetchUserInfo.
 */
package com.melrolor.sdk.api.network;

import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.RequestCallback;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.model.ApiInfo;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRequests {
    /**
     * Sends the message id, detail and user id without a caller callback. The success path ends in
     * an empty onResult, and failures are dropped, so the reply is never used.
     */
    public static void markMessageRead(final String messageId, final String detail) {
        JSONArray jsa = new JSONArray();
        jsa.put("");
        jsa.put(messageId);
        jsa.put(detail);
        jsa.put(TYSDK.API.getUserID());
        // The same array is handed to the AesCallback and sent as the request body.
        HttpClient.API.request("", new AesCallback(jsa) {
            @Override
            public Object parseResult(JSONArray array) {
                return copyArray(array);
            }

            @Override
            public void onSuccess(Object o) {
                onResult((JSONArray) o);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFail(String error) {
            }

            @Override
            public void onArray(JSONArray array) {
            }

            public JSONArray copyArray(JSONArray array) {
                return array;
            }

            public void onResult(JSONArray jsa) {
            }
        }, jsa);
    }

    /**
     * Reports failure with code -1 and an empty message, without any network call, when no auth
     * info is cached.
     */
    public static void fetchUserInfo(final ResultCallback<JSONArray> callback) {
        JSONArray jsa = new JSONArray();
        jsa.put("");
        JSONObject authInfo = CacheStore.CACHE.getAuthInfo();
        if (authInfo == null) {
            callback.onFailure(-1, "");
            return;
        }
        // The account falls back from user_name to unionid to openid. For example, with only
        // openid "o1" present, optString returns "" for the first two keys and "o1" is sent; if
        // none are present, an empty string is sent.
        String account = authInfo.optString("user_name");
        if (TextUtils.isEmpty(account)) {
            account = authInfo.optString("unionid");
            if (TextUtils.isEmpty(account)) {
                account = authInfo.optString("openid");
            }
        }
        jsa.put(account);
        jsa.put(TYSDK.API.getUserID());
        HttpClient.API.request("", new AesCallback(jsa) {
            @Override
            public Object parseResult(JSONArray array) {
                return copyArray(array);
            }

            @Override
            public void onSuccess(Object o) {
                onResult((JSONArray) o);
            }

            public void onResult(JSONArray jsa) {
                // The reply is cached before the callback runs, so a callback that calls
                // NetworkConfig.getUserInfo already sees the new data.
                CacheStore.CACHE.putValue("account_userinfo", (Object) jsa.toString());
                callback.onSuccess(jsa);
            }

            @Override
            public void onArray(JSONArray array) {
                // An array-level reply is treated as a failure and passed on as text; every
                // failure path uses code -1.
                callback.onFailure(-1, array.toString());
            }

            @Override
            public void onFail(String error) {
                callback.onFailure(-1, error);
            }

            @Override
            public void onFinish() {
            }

            public JSONArray copyArray(JSONArray array) {
                return array;
            }
        }, jsa);
    }

    /**
     * Returns HttpClient's result string directly, so the caller gets the upload outcome without a
     * callback.
     */
    public static String uploadFile(File file) {
        return HttpClient.API.uploadFile("", file);
    }

    public static String getUserSignature() {
        String userId = TYSDK.API.getUserID();
        // A null or empty user id becomes "", so the signed body always has exactly two elements.
        if (TextUtils.isEmpty(userId)) userId = "";
        JSONArray jsa = new JSONArray();
        jsa.put("");
        jsa.put(userId);
        return HttpClient.API.sign("", jsa);
    }

    /**
     * Builds the same five-element body as uploadUserInfo, but returns a signature instead of
     * sending a request.
     */
    public static String signUserInfo(ApiInfo info) {
        JSONArray jsa = new JSONArray();
        jsa.put("");
        jsa.put(TYSDK.API.getUserID());
        jsa.put(info.getAppKey());
        jsa.put(info.getEmail());
        jsa.put(info.getAddress());
        return HttpClient.API.sign("", jsa);
    }

    public static void uploadUserInfo(ApiInfo info, RequestCallback call) {
        JSONArray jsa = new JSONArray();
        jsa.put("");
        jsa.put(TYSDK.API.getUserID());
        jsa.put(info.getAppKey());
        jsa.put(info.getEmail());
        jsa.put(info.getAddress());
        HttpClient.API.request("", call, jsa);
    }

    public static void submitUserData(String url, String category, RequestCallback callback) {
        JSONArray jsa = new JSONArray();
        jsa.put(category);
        jsa.put(TYSDK.API.getUserID());
        // Profile fields come from the cached fetchUserInfo reply, not from the caller.
        ApiInfo info = NetworkConfig.getUserInfo();
        jsa.put(info.getAppKey());
        jsa.put(info.getEmail());
        jsa.put(info.getAddress());
        HttpClient.API.request(url, callback, jsa);
    }
}
