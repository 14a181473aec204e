/*
 * Wraps the Tencent QQ SDK for login through a lazily created singleton that holds one Tencent
 * instance. login starts authorization, and on success it stores the openid and access token on
 * that instance before fetchUserInfo requests the profile. The caller's ResultCallback gets either
 * the profile JSON, extended with openid and access_token, or a failure with code -1.
 * onActivityResult is the entry point for the host activity's results.
 */
package com.melrolor.plugin.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrolor.group.callback.ResultCallback;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSDK implements IUiListener {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile QQSDK instance;

    public static QQSDK getInstance() {
        if (instance == null) {
            synchronized (QQSDK.class) {
                if (instance == null) {
                    instance = new QQSDK();
                }
            }
        }
        return instance;
    }

    private Tencent tencent;
    private String appId;

    private QQSDK() {
    }


    /**
     * Creates the Tencent instance once, with the appId current at that moment. Later changes to
     * appId show only in the log line, not in the cached instance. The method is synchronized so
     * two callers cannot create two instances.
     */
    private synchronized Tencent getTencent(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance(appId, context);
        }
        Log.d("gzyx_sdk", "QQ API=" + appId);
        return tencent;
    }

    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
        // Results for other request codes are ignored, as are results that arrive before any login
        // created the Tencent instance; this object is passed as the listener.
        if (requestCode == Constants.REQUEST_LOGIN) {
            if (tencent != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, this);
            }
        }
    }

    public void login(final Activity activity, String appId, final ResultCallback<JSONObject> callback) {
        // appId must be set before getTencent, because the first call creates the instance with
        // it.
        this.appId = appId;
        // An already valid session is logged out first, so the new login does not reuse it.
        if (getTencent(activity.getApplicationContext()).isSessionValid()) {
            getTencent(activity.getApplicationContext()).logout(activity.getApplicationContext());
        }
        IUiListener listener = new IUiListener() {

            @Override
            public void onComplete(Object obj) {
                if (obj instanceof JSONObject) {
                    try {
                        JSONObject jMap = (JSONObject) obj;
                        // ret 0 means authorization succeeded. openid, access_token and expires_in
                        // are copied into the Tencent instance, and fetchUserInfo reads them back
                        // through getQQToken.
                        if (jMap.getInt("ret") == 0) {//成功了
                            String openId = jMap.getString("openid");
                            String accessToken = jMap.getString("access_token");
                            String expires = jMap.getString("expires_in");
                            getTencent(activity.getApplicationContext()).setOpenId(openId);
                            getTencent(activity.getApplicationContext()).setAccessToken(accessToken, expires);
                            fetchUserInfo(activity.getApplicationContext(), callback);
                        } else {//失败
                            if (!jMap.isNull("msg")) {
                                callback.onFailure(-1, jMap.getString("msg"));
                            } else {
                                callback.onFailure(-1, "未知异常，请重试");
                            }
                        }
                        // Returns after every handled JSON case. A JSONException or a result that
                        // is not a JSONObject falls through to the generic failure below.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onFailure(-1, "未知异常，请重试");
            }

            @Override
            public void onError(UiError error) {
                callback.onFailure(-1, "未知异常，请重试");
            }

            @Override
            public void onCancel() {
                // Cancellation is reported with a null message, unlike the error paths, which
                // carry text.
                callback.onFailure(-1, null);
            }
        };
        getTencent(activity.getApplicationContext()).login(activity, "all", listener, true);
    }

    private void fetchUserInfo(final Context context, final ResultCallback<JSONObject> callback) {
        // The token holds the openid and access token set in login's onComplete; both are added to
        // the profile JSON on success.
        final QQToken token = getTencent(context).getQQToken();
        UserInfo userInfo = new UserInfo(context, token);
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (o instanceof JSONObject) {
                    try {
                        JSONObject jMap = (JSONObject) o;
                        int ret = jMap.getInt("ret");
                        if (ret == 0) {//成功
                            jMap.put("openid", token.getOpenId());
                            jMap.put("access_token", token.getAccessToken());
                            callback.onSuccess(jMap);
                        } else {//失败
                            if (!jMap.isNull("msg")) {
                                callback.onFailure(-1, jMap.getString("msg"));
                            } else {
                                callback.onFailure(-1, "获取用户信息失败，请重试");
                            }
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onFailure(-1, "获取用户信息失败，请重试");
            }

            @Override
            public void onError(UiError uiError) {
                callback.onFailure(-1, uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                callback.onFailure(-1, null);
            }
        });
    }


    //空实现
    @Override
    public void onComplete(Object o) {

    }

    /**
     * These listener methods do nothing; the class implements IUiListener so it can be passed to
     * onActivityResultData.
     */
    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }
}
