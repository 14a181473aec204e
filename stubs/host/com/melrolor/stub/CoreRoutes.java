package com.melrolor.stub;

/*
 * Stand-in server routes of the SDK's core requests (see StubServer), computed from the request and the accounts:
 * - "ae" login (is_login "1") and register (is_login "0"; source "SJ" needs the code issued to that phone in
 *   StubServer.codes): ["ae", user_name, md5 password, is_login, source, code] -> the login array
 *   ["", user_id, verifysign, verifytime, is_register, idcard_age, idcard_status, idcard_force_verify, source,
 *   game_url, unionid, phone_status].
 *   An account in StubServer.accounts (by user_name): {user_name, user_password (md5), user_id, source, phone,
 *   idcard_status, idcard_age, unionid}.
 * - "ar" role reports, "aa" config, "ab" install report, "ac" version check, "al" notice, "aj" web login address;
 *   blank tags: ["", "2", crash log, uid] crash upload (answered ["0"]), ["", account, uid] user info.
 * - GET "/?data=..&sign=.." the signed pages of HttpClient.sign; multipart at "/" (HttpClient.uploadFile) stores the
 *   file part in StubServer.files and answers its key as plain text.
 */

import static com.melrolor.stub.StubServer.error;
import static com.melrolor.stub.StubServer.ok;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CoreRoutes {
    private CoreRoutes() {}

    /** The config the server sends: [qqAppId, wxAppId, wxSecret] and the eight options (index 2 "2" hides the notice). */
    public static final JSONArray MAIN = new JSONArray().put("1101000001").put("wx7e1a5c0d2b3f4a69").put("d3m0w3ch4ts3cr3t");
    public static final JSONArray EXTRA = new JSONArray().put("1").put("1").put("1").put("0").put("1").put("demo").put("0").put("1");
    /** The newest version (blank: the version of the settings, so no update) and its notes. */
    public static volatile String latestVersion = "";
    public static volatile String forceUpdate = "0";
    /** The notice (blank: none). */
    public static volatile String notice = "欢迎来到游戏，祝您游戏愉快";
    /** Crash logs uploaded, and device parameters of the install reports. */
    public static final List<String> crashLogs = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> installs = Collections.synchronizedList(new ArrayList<>());

    private static final AtomicInteger ids = new AtomicInteger(100000);

    static void register(StubServer s) {
        String gameId = s.settings.getProperty("game_id");
        String appKey = s.settings.getProperty("app_key");
        s.plain = ex -> plain(s, ex);
        s.route("ae", req -> account(s, req));
        s.route("ar", req -> report(s, req));
        s.route("aa", req -> !gameId.equals(req.optString(1)) ? error("-1", "游戏不存在")
                : ok().put(new JSONArray(MAIN.toString())).put(new JSONArray(EXTRA.toString())));
        s.route("ab", req -> {
            if (!gameId.equals(req.optString(1))) {
                return error("-1", "游戏不存在");
            }
            installs.add(req.optString(2));
            return ok();
        });
        s.route("ac", req -> {
            String latest = latestVersion.isEmpty() ? s.settings.getProperty("sdk_version") : latestVersion;
            if (compare(latest, req.optString(2)) <= 0) {
                return ok().put("0").put("").put("").put(req.optString(2));
            }
            return ok().put(forceUpdate).put(s.settings.getProperty("server_url") + "/centre/files/game-" + latest + ".apk")
                    .put("新版本 " + latest + "：修复已知问题").put(latest);
        });
        s.route("al", req -> notice.isEmpty() ? error("1", "暂无公告") : ok().put(notice).put("公告").put("1"));
        s.route("aj", req -> {
            JSONArray data = new JSONArray().put("login").put(req.optString(1));
            return ok().put(s.settings.getProperty("server_url") + "/?data=" + enc(data.toString())
                    + "&sign=" + StubServer.md5(data + appKey));
        });
        // crash log upload (ApiClient.post), answered "0" as CrashHandler checks
        s.shape(req -> req.length() == 4 && req.optString(0).isEmpty() && "2".equals(req.optString(1))
                && req.optString(2).contains("OS Version"), req -> {
            crashLogs.add(req.optString(2));
            return new JSONArray().put("0");
        });
        // AccountRequests.fetchUserInfo: ["", user_name | unionid | openid, user_id]
        s.shape(req -> req.length() == 3 && req.optString(0).isEmpty(), req -> {
            JSONObject acc = s.user(req.optString(2));
            String name = req.optString(1);
            if (acc == null || !(name.equals(acc.optString("user_name")) || name.equals(acc.optString("unionid"))
                    || name.equals(acc.optString("openid")))) {
                return error("-2", "用户未登录");
            }
            String uid = acc.optString("user_id");
            // 5: the bound phone; 7, 8, 11: ID number, real name and "3" once verified (RealNameFragment)
            boolean verified = "1".equals(acc.optString("idcard_status"));
            return ok().put(new JSONArray().put(gameId).put(appKey).put("").put(acc.optString("source")).put(uid)
                    .put(acc.optString("phone")).put("").put(acc.optString("idcard")).put(acc.optString("real_name"))
                    .put("").put("").put(verified ? "3" : "").put("").put(""));
        });
    }

    private static JSONArray account(StubServer s, JSONArray req) throws Exception {
        String name = req.optString(1);
        String password = req.optString(2);
        String source = req.optString(4);
        if (name.isEmpty() || password.isEmpty()) {
            return error("10001", "账号或密码不能为空");
        }
        JSONObject acc = s.accounts.get(name);
        if ("1".equals(req.optString(3))) {
            if (acc == null) {
                return error("10002", "账号不存在");
            }
            if (!password.equals(acc.optString("user_password"))) {
                return error("10003", "密码错误");
            }
            return login(s, acc, false);
        }
        if (!"0".equals(req.optString(3))) {
            return error("-1", "参数错误");
        }
        if (acc != null) {
            return error("10004", "账号已存在");
        }
        if ("SJ".equals(source)) {
            String code = s.codes.get(name);
            if (code == null || !code.equals(req.optString(5))) {
                return error("10005", "验证码错误");
            }
            s.codes.remove(name);
        }
        acc = new JSONObject().put("user_name", name).put("user_password", password)
                .put("user_id", String.valueOf(ids.incrementAndGet())).put("source", source.isEmpty() ? "KD" : source)
                .put("phone", "SJ".equals(source) ? name : "").put("idcard_status", "0").put("idcard_age", "0").put("unionid", "");
        if (s.accounts.putIfAbsent(name, acc) != null) {
            return error("10004", "账号已存在");
        }
        return login(s, acc, true);
    }

    /** The login array of an account; verifysign = md5(user_id + verifytime + app_key). */
    static JSONArray login(StubServer s, JSONObject acc, boolean registered) {
        String uid = acc.optString("user_id");
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        return ok().put(uid).put(StubServer.md5(uid + time + s.settings.getProperty("app_key"))).put(time).put(registered)
                .put(acc.optString("idcard_age", "0")).put(acc.optString("idcard_status", "0")).put("0")
                .put(acc.optString("source")).put("").put(acc.optString("unionid"))
                .put(acc.optString("phone").isEmpty() ? "0" : "1");
    }

    /** "ar": the role reports of BaseChannel.reportRoleInfo, checked for their length, user and app. */
    private static JSONArray report(StubServer s, JSONArray req) {
        String type = req.optString(1);
        int length;
        int uidAt = 2;
        switch (type) {
            case "enter_game_data": length = 16; break;
            case "role_upgrade": length = 13; break;
            case "buy_goods": length = 14; break;
            case "create_role": length = 11; uidAt = 3; break;
            case "role_rename": length = 12; uidAt = 3; break;
            default: return error("-1", "未知上报类型");
        }
        if (req.length() != length) {
            return error("-1", "参数个数错误");
        }
        if (uidAt == 3 && !req.optString(2).equals(s.settings.getProperty("app_key"))) {
            return error("-1", "应用不存在");
        }
        if (s.user(req.optString(uidAt)) == null) {
            return error("10010", "用户不存在");
        }
        return ok();
    }

    /** GET pages of HttpClient.sign (checked against app_key) and multipart uploads. */
    private static void plain(StubServer s, HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            upload(s, ex, type);
            return;
        }
        Map<String, String> query = StubServer.form(ex.getRequestURI().getRawQuery());
        String data = query.get("data");
        String sign = query.get("sign");
        if (data == null || !StubServer.md5(data + s.settings.getProperty("app_key")).equals(sign)) {
            StubServer.send(ex, 403, "bad sign");
            return;
        }
        String page = "<html><head><meta charset=\"utf-8\"></head><body><p>" + data.replace("<", "&lt;") + "</p></body></html>";
        StubServer.send(ex, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** Stores the file part of a multipart body; its key is "upload/" + md5 of the bytes + "-" + the file name. */
    private static void upload(StubServer s, HttpExchange ex, String type) throws IOException {
        byte[] body = StubServer.readAll(ex.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int b = type.indexOf("boundary=");
        int f = text.indexOf("filename=\"");
        int start = f < 0 ? -1 : text.indexOf("\r\n\r\n", f);
        int end = start < 0 || b < 0 ? -1 : text.indexOf("\r\n--" + type.substring(b + 9).replace("\"", ""), start + 4);
        if (end <= start + 4) {
            StubServer.send(ex, 400, "");
            return;
        }
        String name = text.substring(f + 10, text.indexOf('"', f + 10));
        byte[] data = text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        String key = "upload/" + StubServer.md5(data) + "-" + name;
        s.files.put(key, data);
        StubServer.send(ex, 200, key);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
