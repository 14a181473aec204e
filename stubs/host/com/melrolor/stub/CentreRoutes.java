package com.melrolor.stub;

/*
 * Stand-in of the SDK server's user-centre routes (messages, badge, customer service, feedback,
 * share, download centre, customer-service push), plus the files they point at: images, a game
 * package served with byte ranges, and the push WebSocket (okhttp's MockWebServer on the address
 * of the setting push_url, else the server's port + 1). Replies are computed from the request and
 * the state kept here per user.
 */

import static com.melrolor.stub.StubServer.error;
import static com.melrolor.stub.StubServer.ok;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class CentreRoutes {
    private CentreRoutes() {}

    /** Messages of each user: [id, title, status (0 unread), date, detail, html, note, plain]. */
    public static final Map<String, List<JSONArray>> messages = new ConcurrentHashMap<>();
    /** Stored feedback: {user, content, phone, images}. */
    public static final List<JSONObject> feedback = new ArrayList<>();
    /** Open push sockets by connection id, and the user each one was bound to by "am". */
    public static final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    public static final Map<String, String> socketUsers = new ConcurrentHashMap<>();
    /** Frames the push clients sent (the heartbeat is ""). */
    public static final List<String> socketFrames = new ArrayList<>();
    /** Range headers of the game package requests, in order. */
    public static final List<String> ranges = new ArrayList<>();

    static String base;
    static byte[] apk;
    static MockWebServer push;
    private static final AtomicInteger ids = new AtomicInteger();

    static void register(StubServer s) {
        base = s.settings.getProperty("server_url").replaceAll("/+$", "");
        s.route("ak", req -> ok().put("").put(unread(req.optString(2))));
        s.route("av", req -> {
            String uid = req.optString(2);
            if (uid.isEmpty()) return error("10015", "登录状态已过期，请重新登录");
            return ok().put(new JSONArray(userMessages(uid)));
        });
        s.shape(req -> req.length() == 4 && req.optString(0).isEmpty() && find(req) != null, req -> {
            find(req).put(2, 1);
            return ok();
        });
        s.route("ai", req -> ok().put("")
                .put(new JSONArray().put(new JSONArray().put("1").put("如何修改密码？"))
                        .put(new JSONArray().put("2").put("充值未到账怎么办？")))
                .put(new JSONArray().put(new JSONArray().put("客服QQ：").put("800012345").put(""))
                        .put(new JSONArray().put("QQ群：").put("123456789").put("mqqapi://card/show_pslcard?uin=123456789"))));
        s.route("au", req -> {
            if (s.user(req.optString(1)) == null) return error("10015", "登录状态已过期，请重新登录");
            if (req.optString(2).length() < 10) return error("-1", "反馈的内容不能少于10字");
            for (String key : req.optString(4).split("\\|")) {
                if (!key.isEmpty() && !s.files.containsKey(key)) return error("-1", "图片不存在：" + key);
            }
            synchronized (feedback) {
                feedback.add(new JSONObject().put("user", req.optString(1)).put("content", req.optString(2))
                        .put("phone", req.optString(3)).put("images", req.optString(4)));
            }
            return ok();
        });
        // [_, title, text, link, icon, QR image]
        s.route("ay", req -> ok().put("星河乐园").put("一起来玩星河乐园")
                .put("https://app.sdkhost.example/share/" + s.settings.getProperty("game_id")).put("").put("https://app.sdkhost.example/centre/qr.png"));
        s.route("ax", req -> {
            JSONArray rows = new JSONArray();
            if ("1".equals(req.optString(1))) {
                rows.put(new JSONArray().put("https://app.sdk.example/centre/icon/1.png").put("星河传说").put("角色扮演")
                        .put("1.0.0").put(String.format("%.2f", apk().length / 1048576f))
                        .put(base + "/centre/files/xhcs.apk").put("com.xinghe.chuanshuo").put("").put(""));
                rows.put(new JSONArray().put("https://app.sdk.example/centre/icon/2.png").put("示例游戏").put("休闲")
                        .put("1.0").put("").put(base + "/centre/files/demo.apk").put("com.melrolor.group.demo").put("").put(""));
            }
            return ok().put(rows);
        });
        s.route("am", req -> {
            WebSocket socket = sockets.get(req.optString(1));
            if (socket == null || req.optString(2).isEmpty()) return error("-1", "连接已失效");
            socketUsers.put(req.optString(1), req.optString(2));
            socket.send(new JSONObject().put("msgtype", "kefu").put("content", "客服已接入，请问有什么可以帮您？").put("num", 1).toString());
            return ok();
        });
        s.raw("/centre/files/", CentreRoutes::file);
        s.raw("/centre/qr.png", ex -> StubServer.send(ex, 200, png(s.settings.getProperty("game_id")), "image/png"));
        s.raw("/centre/icon/", ex -> StubServer.send(ex, 200, png(ex.getRequestURI().getPath()), "image/png"));
        s.raw("/fqa/detail/id/", ex -> StubServer.send(ex, 200, ("<html><body>问题 " + ex.getRequestURI().getPath()
                .replaceAll(".*/", "") + " 的解答</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        startPush(s);
    }

    /** Sends a push message to every socket bound to the user; false when there is none. */
    public static boolean push(String uid, String json) {
        boolean sent = false;
        for (Map.Entry<String, String> e : socketUsers.entrySet()) {
            WebSocket socket = sockets.get(e.getKey());
            if (uid.equals(e.getValue()) && socket != null) sent |= socket.send(json);
        }
        return sent;
    }

    static synchronized List<JSONArray> userMessages(String uid) {
        return messages.computeIfAbsent(uid, u -> {
            List<JSONArray> list = new ArrayList<>();
            list.add(new JSONArray().put(101).put("欢迎来到星河乐园").put(0).put("2026-12-01 10:00").put("welcome")
                    .put("<p>欢迎<b>加入</b>星河乐园</p>").put("").put("欢迎加入星河乐园"));
            list.add(new JSONArray().put(102).put("维护公告").put(0).put("2026-12-02 18:00").put("notice")
                    .put("<p>今晚维护两小时</p>").put("https://app.gamesdk.example/notice/102").put("今晚维护两小时"));
            list.add(new JSONArray().put(103).put("充值返利").put(1).put("2026-12-03 09:30").put("rebate")
                    .put("<p>充值返利活动开启</p>").put("").put("充值返利活动开启"));
            return new ArrayList<>(list);
        });
    }

    static int unread(String uid) {
        int n = 0;
        for (JSONArray m : userMessages(uid)) {
            if (m.optInt(2) == 0) n++;
        }
        return n;
    }

    /** The message a mark-read request ["", id, detail, uid] names, or null. */
    static JSONArray find(JSONArray req) {
        if (req.optString(3).isEmpty()) return null;
        for (JSONArray m : userMessages(req.optString(3))) {
            if (m.optString(0).equals(req.optString(1)) && m.optString(4).equals(req.optString(2))) return m;
        }
        return null;
    }

    /** A real (resource-only) package built with aapt, about 200 KB. */
    static synchronized byte[] apk() throws IOException {
        if (apk == null) {
            File dir = Files.createTempDirectory("centre-apk").toFile();
            File assets = new File(dir, "assets");
            assets.mkdirs();
            byte[] data = new byte[200000];
            new Random(7).nextBytes(data);
            Files.write(new File(assets, "data.bin").toPath(), data);
            Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.xinghe.chuanshuo\" android:versionCode=\"1\" android:versionName=\"1.0\"><application/></manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            File out = new File(dir, "game.apk");
            try {
                Process p = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-A", assets.getPath(),
                        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
                p.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            apk = Files.readAllBytes(out.toPath());
            for (File f : new File[]{new File(assets, "data.bin"), assets, new File(dir, "AndroidManifest.xml"), out, dir}) {
                f.delete();
            }
        }
        return apk;
    }

    /** Serves the game package, whole or one "Range: bytes=a-b". */
    static void file(HttpExchange ex) throws IOException {
        byte[] bytes = apk();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        synchronized (ranges) {
            ranges.add(String.valueOf(range));
        }
        if (m == null || !m.matches()) {
            StubServer.send(ex, 200, bytes, "application/vnd.android.package-archive");
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
        byte[] part = java.util.Arrays.copyOfRange(bytes, from, to + 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        StubServer.send(ex, 206, part, "application/octet-stream");
    }

    /** A 64 px picture whose colour follows the text. */
    static byte[] png(String text) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(String.valueOf(text).hashCode() & 0xFFFFFF).getRGB();
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, ((x / 8 + y / 8) % 2 == 0) ? rgb : Color.WHITE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void startPush(StubServer s) {
        try {
            URI server = URI.create(base);
            String url = s.settings.getProperty("push_url", "");
            URI pushUri = url.isEmpty() ? URI.create("ws://" + server.getHost() + ":" + (server.getPort() + 1)) : URI.create(url);
            push = new MockWebServer();
            push.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        String cid;

                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            cid = "c" + ids.incrementAndGet();
                            sockets.put(cid, webSocket);
                            webSocket.send("{\"msgtype\":\"connect\",\"cid\":\"" + cid + "\"}");
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            synchronized (socketFrames) {
                                socketFrames.add(text);
                            }
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            sockets.remove(cid);
                            webSocket.close(1000, null);
                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            sockets.remove(cid);
                        }
                    });
                }
            });
            push.start(InetAddress.getByName(pushUri.getHost()), pushUri.getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
