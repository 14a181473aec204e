// Stand-in of the QQ SDK's com.tencent.connect.UserInfo (QQ is not served): answers the profile of the logged-in
// QQ account, taken from the QQ app's login answer that the token carries ({ret:0, nickname, gender, ...}).
package com.tencent.connect;

import android.content.Context;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        Log.d("UserInfo", "getUserInfo " + token.getOpenId());
        try {
            JSONObject info = new JSONObject();
            if (token.getAccessToken() == null || token.answer == null) {
                info.put("ret", 100030).put("msg", "未登录");
            } else {
                info.put("ret", 0);
                for (String key : new String[]{"nickname", "gender", "province", "city", "figureurl_qq_1", "figureurl_qq_2"}) {
                    info.put(key, token.answer.optString(key));
                }
            }
            listener.onComplete(info);
        } catch (JSONException e) {
            listener.onComplete(null);
        }
    }
}
