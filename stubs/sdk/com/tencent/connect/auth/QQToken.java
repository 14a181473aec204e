// Stand-in of the QQ SDK's com.tencent.connect.auth.QQToken (QQ is not served): the session of one QQ login,
// with the answer the QQ app handed back (the stand-in's UserInfo reads the profile from it).
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {

    public final JSONObject answer;
    private final String openId;
    private final String accessToken;

    public QQToken(String openId, String accessToken, JSONObject answer) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.answer = answer;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
