package com.melrolor.stub;

/*
 * Stand-in server routes of the SDK window's requests (see StubServer), computed from the request and the accounts
 * (fields of CoreRoutes: user_name, user_password (md5), user_id, source, phone, idcard_status, idcard_age, unionid):
 * - "ag" code for a phone: ["ag", phone] -> [""]; the code is kept in StubServer.codes under the phone.
 * - "ah" reset password: ["ah", phone, md5 password, code] -> the login array of the account with that phone.
 * - "ao" code for binding: ["ao", user_id, 1 (the bound phone) | 2 (the given one), phone] -> [""].
 * - "ap" check the bound phone's code: ["ap", appId, code]; "aq" bind: ["aq", appId, phone, code] or, after
 *   "-1023" [code, msg, [msg, token]] (phone bound to another account), ["aq", appId, phone, token, "1"].
 * - "az" change password: ["az", appId, old, new, confirm] (plain text).
 * - "an" real name: ["an", name, id number, "1", user_id] -> ["", message, age]; the age comes from the birth date.
 * - "af" QQ/WeChat login: ["af", source, openid, access_token, unionid, nickname, sex, province, headimgurl] ->
 *   the login array; the account (user_name = openid) is created on first use.
 * appId (user info element 0) is taken as the user_id; when it is the game id, the user is the one of the last
 * user-info request (the server's session).
 */

import static com.melrolor.stub.StubServer.error;
import static com.melrolor.stub.StubServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WindowRoutes {
    private WindowRoutes() {}

    /** Tokens of "-1023" replies: token -> phone. */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) {
        s.route("ag", req -> {
            String phone = req.optString(1);
            if (!phone.matches("1\\d{10}")) {
                return error("10011", "手机号格式不正确");
            }
            s.codes.put(phone, newCode());
            return ok();
        });
        s.route("ah", req -> {
            String phone = req.optString(1);
            if (!checkCode(s, phone, req.optString(3))) {
                return error("10005", "验证码错误");
            }
            JSONObject acc = byPhone(s, phone);
            if (acc == null) {
                return error("10002", "该手机号未绑定账号");
            }
            acc.put("user_password", req.optString(2));
            return CoreRoutes.login(s, acc, false);
        });
        s.route("ao", req -> {
            JSONObject acc = s.user(req.optString(1));
            if (acc == null) {
                return error("10015", "登录状态已过期，请重新登录");
            }
            String phone = "1".equals(req.optString(2)) ? acc.optString("phone") : req.optString(3);
            if (!phone.matches("1\\d{10}")) {
                return error("10011", "手机号格式不正确");
            }
            s.codes.put(phone, newCode());
            return ok();
        });
        s.route("ap", req -> {
            JSONObject acc = session(s, req.optString(1));
            if (acc == null) {
                return error("10015", "登录状态已过期，请重新登录");
            }
            if (!checkCode(s, acc.optString("phone"), req.optString(2))) {
                return error("10005", "验证码错误");
            }
            acc.put("phone_checked", true);
            return ok();
        });
        s.route("aq", req -> {
            JSONObject acc = session(s, req.optString(1));
            if (acc == null) {
                return error("10015", "登录状态已过期，请重新登录");
            }
            String phone = req.optString(2);
            if (!acc.optString("phone").isEmpty() && !acc.optBoolean("phone_checked")) {
                return error("10012", "请先验证原手机号");
            }
            JSONObject other = byPhone(s, phone);
            if ("1".equals(req.optString(4))) {
                if (!phone.equals(TOKENS.remove(req.optString(3)))) {
                    return error("10013", "绑定凭证无效");
                }
                if (other != null && other != acc) {
                    other.put("phone", "");
                }
            } else {
                if (!checkCode(s, phone, req.optString(3))) {
                    return error("10005", "验证码错误");
                }
                if (other != null && other != acc) {
                    String token = newCode() + newCode();
                    TOKENS.put(token, phone);
                    String message = "该手机号已绑定其他账号，是否解绑并绑定到当前账号？";
                    return error("-1023", message).put(new JSONArray().put(message).put(token));
                }
            }
            acc.put("phone", phone).put("phone_checked", false);
            return ok();
        });
        s.route("az", req -> {
            JSONObject acc = session(s, req.optString(1));
            if (acc == null) {
                return error("10015", "登录状态已过期，请重新登录");
            }
            if (!StubServer.md5(req.optString(2)).equals(acc.optString("user_password"))) {
                return error("10007", "原密码错误");
            }
            if (req.optString(3).length() < 6 || !req.optString(3).equals(req.optString(4))) {
                return error("10008", "新密码无效");
            }
            acc.put("user_password", StubServer.md5(req.optString(3)));
            return ok();
        });
        s.route("an", req -> {
            JSONObject acc = s.user(req.optString(4));
            if (acc == null) {
                return error("10015", "登录状态已过期，请重新登录");
            }
            String name = req.optString(1).trim();
            String id = req.optString(2);
            if (name.isEmpty() || !id.matches("\\d{17}[\\dXx]")) {
                return error("10009", "身份信息不正确");
            }
            Calendar now = Calendar.getInstance();
            int born = Integer.parseInt(id.substring(6, 14));
            int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
            String age = String.valueOf((today - born) / 10000);
            acc.put("idcard_status", "1").put("idcard_age", age).put("real_name", name).put("idcard", id);
            return ok().put("实名认证成功").put(age);
        });
        s.route("af", req -> {
            String source = req.optString(1);
            String openid = req.optString(2);
            if (openid.isEmpty() || !("QQ".equals(source) || "WX".equals(source))) {
                return error("10010", "授权信息无效");
            }
            JSONObject acc = s.accounts.get(openid);
            boolean created = acc == null;
            if (created) {
                acc = new JSONObject().put("user_name", openid).put("user_password", "")
                        .put("user_id", String.valueOf(200000 + s.accounts.size())).put("source", source)
                        .put("phone", "").put("idcard_status", "0").put("idcard_age", "0").put("unionid", req.optString(4));
                s.accounts.put(openid, acc);
            }
            acc.put("nickname", req.optString(5)).put("headimgurl", req.optString(8));
            return CoreRoutes.login(s, acc, created);
        });
    }

    private static String newCode() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    private static boolean checkCode(StubServer s, String phone, String code) {
        return !phone.isEmpty() && code.equals(s.codes.get(phone)) && s.codes.remove(phone, code);
    }

    private static JSONObject byPhone(StubServer s, String phone) {
        for (JSONObject acc : s.accounts.values()) {
            if (phone.equals(acc.optString("phone"))) {
                return acc;
            }
        }
        return null;
    }

    /** The user of a logged-in request's appId. */
    private static JSONObject session(StubServer s, String appId) {
        JSONObject acc = s.user(appId);
        if (acc != null || !appId.equals(s.settings.getProperty("game_id"))) {
            return acc;
        }
        synchronized (s.received) {
            for (int i = s.received.size() - 1; i >= 0; i--) {
                JSONArray req = s.received.get(i);
                if (req.length() == 3 && req.optString(0).isEmpty()) {
                    return s.user(req.optString(2));
                }
            }
        }
        return null;
    }
}
