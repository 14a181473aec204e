// Stand-in of the QQ SDK's com.tencent.tauth.Tencent (QQ is not served). login() hands the request to the QQ app
// (startActivityForResult with Constants.REQUEST_LOGIN); the QQ app's answer comes back in the Intent given to
// onActivityResult: extra "key_response" = the login JSON {ret, openid, access_token, expires_in, ...}, which
// onActivityResultData hands to the listener of that login.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In this stub, login always returns 0 and starts the QQ app with a plain Intent, and the result
 * Intent's JSON is handed back as is.
 */
public class Tencent {

    private static IUiListener loginListener;
    private static JSONObject answer;
    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Log.d("Tencent", "createInstance " + appId);
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public void logout(Context context) {
        Log.d("Tencent", "logout " + openId);
        openId = null;
        accessToken = null;
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Log.d("Tencent", "login " + appId + " " + scope);
        loginListener = listener;
        Intent intent = new Intent("com.tencent.tauth.LOGIN").setPackage("com.tencent.mobileqq")
                .putExtra("appid", appId).putExtra("scope", scope);
        activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Unlike the real SDK, which answers the listener passed in, this stub prefers the
        // listener saved by login and clears it.
        IUiListener target = loginListener != null ? loginListener : listener;
        loginListener = null;
        if (requestCode != Constants.REQUEST_LOGIN) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            target.onCancel();
            return true;
        }
        try {
            answer = new JSONObject(response);
            target.onComplete(answer);
        } catch (JSONException e) {
            target.onError(new UiError(e.getMessage()));
        }
        return true;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public QQToken getQQToken() {
        return new QQToken(openId, accessToken, answer);
    }
}
