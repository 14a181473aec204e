package com.melrolor.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in server routes of the plug-ins (see StubServer):
 * - WeChat's two plain JSON GETs that WeixinSDK sends (api.weixin.qq.com is mapped to this server):
 *   /sns/oauth2/access_token?appid&secret&code&grant_type (appid and secret those of the config, CoreRoutes.MAIN)
 *   gives a token for the WeChat user the code was issued to
 *   (the stand-in takes the code as naming that user), /sns/userinfo?openid&access_token&lang that user's profile;
 *   a bad or missing parameter gives WeChat's {errcode, errmsg}.
 * - "at": the ad plug-ins' reports (AdPlugin.sendReport): ["at", event "1".."4", game_id, channel, plug-in, ad app id,
 *   time, oaid, user_id, amount, order_id]; answered [""] for a known event, else an error.
 */
final class PluginRoutes {
    private PluginRoutes() {}

    /** access_token -> openid of the tokens handed out. */
    static final Map<String, String> WX_TOKENS = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.raw("/sns/oauth2/access_token", ex -> {
            Map<String, String> q = StubServer.form(ex.getRequestURI().getRawQuery());
            JSONObject out = new JSONObject();
            try {
                if (!CoreRoutes.MAIN.optString(1).equals(q.get("appid"))) {
                    out.put("errcode", 40013).put("errmsg", "invalid appid");
                } else if (!CoreRoutes.MAIN.optString(2).equals(q.get("secret"))) {
                    out.put("errcode", 40125).put("errmsg", "invalid appsecret");
                } else if (empty(q.get("code")) || !"authorization_code".equals(q.get("grant_type"))) {
                    out.put("errcode", 40029).put("errmsg", "invalid code");
                } else {
                    String openid = "o" + StubServer.md5(q.get("appid") + ":" + q.get("code")).substring(0, 27);
                    String token = StubServer.md5(openid + System.nanoTime());
                    WX_TOKENS.put(token, openid);
                    out.put("access_token", token).put("expires_in", 7200).put("refresh_token", StubServer.md5(token))
                            .put("openid", openid).put("scope", "snsapi_userinfo")
                            .put("unionid", "u" + StubServer.md5(openid).substring(0, 27));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            StubServer.sendJson(ex, out);
        });
        s.raw("/sns/userinfo", ex -> {
            Map<String, String> q = StubServer.form(ex.getRequestURI().getRawQuery());
            JSONObject out = new JSONObject();
            try {
                String openid = q.get("openid");
                if (empty(openid) || !openid.equals(WX_TOKENS.get(q.get("access_token")))) {
                    out.put("errcode", 40001).put("errmsg", "invalid credential, access_token is invalid");
                } else {
                    out.put("openid", openid).put("nickname", "微信用户" + openid.substring(openid.length() - 4))
                            .put("sex", 0).put("province", "").put("city", "").put("country", "")
                            .put("headimgurl", "").put("privilege", new JSONArray())
                            .put("unionid", "u" + StubServer.md5(openid).substring(0, 27));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            StubServer.sendJson(ex, out);
        });
        s.route("at", req -> {
            String event = req.optString(1);
            if (!"1234".contains(event) || event.length() != 1) {
                return StubServer.error("-1", "unknown event");
            }
            if (("3".equals(event) || "4".equals(event)) && req.optString(8).isEmpty()) {
                return StubServer.error("-1", "user_id missing");
            }
            return StubServer.ok();
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
