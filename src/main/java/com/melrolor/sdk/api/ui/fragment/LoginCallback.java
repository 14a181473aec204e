/*
 * Handles the response to an account login request. The constructor shows loading. A successful
 * response array is mapped to a named user-info object, passed to the listener and recorded with
 * the login credentials in the account cache. Error arrays and failures become toasts or a
 * reopened login window. The loginParams object carries the typed user name, the plain password
 * and the is_aut_login flag that chooses between those error paths.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.crypto.AesUtil;
import com.melrolor.sdk.api.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCallback extends AesCallback {

    private FragmentCallback listener;
    /**
     * is_aut_login
     * user_name
     * user_password
     */
    protected JSONObject loginParams;

    /**
     * The loading indicator is shown as soon as the callback is built and is hidden only in
     * onFinish.
     */
    public LoginCallback(FragmentCallback listener,JSONArray aesData, JSONObject loginParams) {
        super(aesData);
        this.listener = listener;
        this.loginParams = loginParams;
        listener.showLoading();
    }

    @Override
    public Object parseResult(JSONArray origin) {
        return buildUserInfo(origin);
    }

    @Override
    public void onSuccess(Object result) {
        saveAccount((JSONObject) result);
    }

    /**
     * Maps positions 1 to 11 of the response to named keys and skips position 0. Because the opt
     * getters are used, missing positions give empty strings, or false for is_register.
     */
    public JSONObject buildUserInfo(JSONArray originResult) {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("user_id", originResult.optString(1));
            userInfo.put("verifysign", originResult.optString(2));
            userInfo.put("verifytime", originResult.optString(3));
            userInfo.put("is_register", originResult.optBoolean(4));
            userInfo.put("idcard_age", originResult.optString(5));
            userInfo.put("idcard_status", originResult.optString(6));
            userInfo.put("idcard_force_verify", originResult.optString(7));
            userInfo.put("source", originResult.optString(8));

            userInfo.put("game_url", originResult.optString(9));

            userInfo.put("unionid", originResult.optString(10));

            userInfo.put("phone_status", originResult.optString(11));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }


    /**
     * Hands the user info to the listener first. It then caches a record keyed by user_id that
     * holds the name, the AES-encrypted password, source "KD" and the current time. LoginFragment
     * later decrypts this record to prefill its fields.
     */
    public void saveAccount(JSONObject result) {
        // 保存结果 userinfo
        listener.loginAccount(result);

        try {
            JSONObject userData = new JSONObject();
            userData.put("user_name", loginParams.optString("user_name"));
            userData.put("user_password", AesUtil.encrypt(loginParams.optString("user_password")));
            userData.put("source", "KD");
            userData.put("time", CommonUtils.currentDateTime());
            userData.put("user_id", result.optString("user_id"));
            CacheStore.CACHE.saveAccount(result.optString("user_id"), userData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onArray(JSONArray result) {
        // 判断是否为自动登录
        if (loginParams.optBoolean("is_aut_login")) {
            // For an automatic login, every error array reopens the login window instead of
            // showing error text.
            listener.openLogin();
            return;
        }
        // 判断是否返回10020
        try {
            // Position 0 holds the error code. Code 10020 hands position 1 to the listener as a
            // token and shows no toast. If reading position 0 fails, control falls through to the
            // message toast.
            String errCode = result.getString(0);
            if (errCode.equals("10020")) {
                listener.saveToken(result.getString(1));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Otherwise position 1 is treated as a message and shown only when it is non-empty.
            String msg = result.getString(1);
            if (!TextUtils.isEmpty(msg)) {
                listener.showToast(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFail(String msg) {
        // 自动登录请求失败，直接显示登录窗口
        if (loginParams.optBoolean("is_aut_login")) {
            listener.openLogin();
            return;
        }
        listener.showToast(msg);
    }

    @Override
    public void onFinish() {
        // Clears both references after hiding the loading indicator, so the other handlers must
        // run before this one.
        listener.hideLoading();
        listener = null;
        loginParams = null;
    }


}
