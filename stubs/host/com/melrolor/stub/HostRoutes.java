package com.melrolor.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in server routes of the host framework's server: the extra-info address (UrlInfo.getExtraInfoUrl, a plain
 * form POST from GuoziChannelAPI through loopj). It answers {ret, msg, content}: ret 1 and, in content, the pay sign
 * of the extra_info fields (sorted k=v& pairs + "key=" + app_key, md5) when the request carries its fields;
 * else ret 0. It never marks an order paid.
 */
public final class HostRoutes {
    /** Every extra-info exchange: {request: decoded form fields (extra_info as a JSON object), reply}. */
    public static final List<JSONObject> extraInfo = Collections.synchronizedList(new ArrayList<>());

    private HostRoutes() {}

    static void register(StubServer s) {
        s.raw("/extra_info", ex -> {
            try {
                answer(s, ex);
            } catch (Exception e) {
                e.printStackTrace();
                StubServer.send(ex, 500, String.valueOf(e));
            }
        });
    }

    private static void answer(StubServer s, HttpExchange ex) throws Exception {
        JSONObject form = new JSONObject(StubServer.form(new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        JSONObject reply = new JSONObject().put("ret", 0).put("msg", "参数错误").put("content", "");
        try {
            JSONObject extra = new JSONObject(URLDecoder.decode(form.getString("extra_info"), "UTF-8"));
            form.put("extra_info", extra);
            boolean complete = form.getString("sign").matches("[0-9a-f]{32}");
            for (String key : new String[]{"game_id", "channel_id", "game_channel_id", "time"}) {
                complete &= !form.optString(key).isEmpty();
            }
            if (complete) {
                reply.put("ret", 1).put("msg", "").put("content", StubServer.sign(extra, s.settings.getProperty("app_key")));
            }
        } catch (Exception e) {
            reply.put("msg", "参数错误: " + e.getMessage());
        }
        extraInfo.add(new JSONObject().put("request", form).put("reply", reply));
        StubServer.sendJson(ex, reply);
    }
}
