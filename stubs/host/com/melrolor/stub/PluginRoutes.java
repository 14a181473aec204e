package com.melrolor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in server routes of the plug-ins (see StubServer):
 * - WeChat's two plain JSON GETs that WeixinSDK sends (the setting weixin_api_url maps api.weixin.qq.com here):
 *   /sns/oauth2/access_token?appid&secret&code&grant_type (appid and secret those of the config, CoreRoutes.MAIN)
 *   gives a token for the WeChat user the code was issued to
 *   (the stand-in takes the code as naming that user), /sns/userinfo?openid&access_token&lang that user's profile;
 *   a bad or missing parameter gives WeChat's {errcode, errmsg}.
 * - "at": the ad plug-ins' reports (AdPlugin.sendReport): ["at", event "1".."4", game_id, channel, plug-in, ad app id,
 *   time, oaid, user_id, amount, order_id]; answered [""] for a known event, else an error.
 * - "as": the pay order of the SDK window (BaseActivity): ["as", way "WX" | "ALIPAY", the game's order JSON]; a new
 *   order id, and for WeChat the prepay fields (appid of the config, this stand-in's merchant, prepayid and noncestr
 *   made per order, timestamp now, package "Sign=WXPay", sign: the md5 of the sorted fields and the merchant key,
 *   upper case), for Alipay an order string of the order's fields signed the same way: ["", order_id, pay data].
 *   Kept in ORDERS; no order is ever marked paid.
 */
public final class PluginRoutes {
    private PluginRoutes() {}

    /** access_token -> openid of the tokens handed out. */
    static final Map<String, String> WX_TOKENS = new ConcurrentHashMap<>();
    /** order_id -> {way, order (the game's), pay (the prepay JSON or the order string)} of the pay orders made. */
    public static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final String MERCHANT_ID = "1900000109";
    private static final String MERCHANT_KEY = "gz-demo-merchant-key";
    private static final AtomicInteger ORDER_NO = new AtomicInteger();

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
        s.route("as", req -> {
            String way = req.optString(1);
            if (!"WX".equals(way) && !"ALIPAY".equals(way)) {
                return StubServer.error("-1", "不支持的支付方式");
            }
            JSONObject order;
            try {
                order = new JSONObject(req.optString(2));
            } catch (JSONException e) {
                return StubServer.error("-1", "订单参数有误");
            }
            String fee = order.optString("total_fee");
            if (order.optString("user_id").isEmpty() || !fee.matches("[1-9][0-9]{0,8}")) {
                return StubServer.error("-1", "订单参数有误");
            }
            long now = System.currentTimeMillis();
            String orderId = "GZ" + now + ORDER_NO.incrementAndGet();
            String nonce = StubServer.md5(orderId + System.nanoTime());
            JSONObject fields = new JSONObject();
            Object pay;
            if ("WX".equals(way)) {
                fields.put("appid", CoreRoutes.MAIN.optString(1)).put("partnerid", MERCHANT_ID)
                        .put("prepayid", "wx" + nonce.substring(0, 30)).put("noncestr", nonce.substring(16))
                        .put("timestamp", String.valueOf(now / 1000)).put("package", "Sign=WXPay");
                pay = fields.put("sign", StubServer.sign(fields, MERCHANT_KEY).toUpperCase());
            } else {
                fields.put("app_id", MERCHANT_ID).put("method", "alipay.trade.app.pay").put("out_trade_no", orderId)
                        .put("total_amount", String.format("%d.%02d", Long.parseLong(fee) / 100, Long.parseLong(fee) % 100))
                        .put("subject", order.optString("body").isEmpty() ? "游戏商品" : order.optString("body"))
                        .put("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
                pay = StubServer.pairs(fields, true) + "&sign=" + StubServer.sign(fields, MERCHANT_KEY);
            }
            ORDERS.put(orderId, new JSONObject().put("way", way).put("order", order).put("pay", pay));
            return StubServer.ok().put(orderId).put(pay);
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
