package com.melrolor.group.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.RequestCallback;
import com.melrolor.group.context.SdkCore;
import com.melrolor.group.net.crypto.AesUtil;
import com.melrolor.group.net.crypto.AesUtil2;
import com.melrolor.group.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's requests: the body is the hex AES text of a JSON array, sent to the server of the settings
 * (src/main/assets/gzsdk.properties); the reply goes to the callback given.
 */
public enum HttpClient {
    API;

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private Properties settings;

    //------------------------------- SETTINGS -------------------------------

    /**
     * A value of the settings file, read through the SDK's context; null when it cannot be read yet
     */
    public synchronized String getSetting(String key) {
        if (settings == null) {
            Context context = SdkCore.getInstance.getContext();
            if (context == null) {
                return null;
            }
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open("gzsdk.properties")) {
                properties.load(new InputStreamReader(in, "UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            settings = properties;
        }
        return settings.getProperty(key);
    }

    public String getGameId() {
        return getSetting("game_id");
    }

    public String getAdminKey() {
        return getSetting("admin_key");
    }

    /**
     * The app's name on the server, put in the role reports
     */
    public String getApiName() {
        return getSetting("app_key");
    }

    /**
     * The device and app parameters of the requests; null before the SDK has a context
     */
    public JSONArray getDeviceParams() {
        Context context = SdkCore.getInstance.getContext();
        if (context == null) {
            return null;
        }
        JSONArray params = new JSONArray();
        params.put(getGameId());
        params.put(getSetting("sdk_version"));
        params.put(context.getPackageName());
        params.put(Build.BRAND);
        params.put(Build.MODEL);
        params.put(Build.VERSION.RELEASE);
        params.put(TYSDK.API.getOAID());
        return params;
    }

    //------------------------------- URLS -------------------------------

    /**
     * Blank addresses and the hosts the code names (*.example) go to the server of the settings; WeChat's API host
     * goes to the address of the setting weixin_api_url when it names one
     */
    public String resolve(String url) {
        String server = getSetting("server_url");
        if (TextUtils.isEmpty(url)) {
            return server + "/";
        }
        if (url.matches("wss?://[^/]*\\.example(/.*)?")) {
            return getSetting("push_url") + url.replaceFirst("wss?://[^/]*", "");
        }
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return url;
        }
        String host = parsed.host();
        String weixinApi = getSetting("weixin_api_url");
        String base = host.endsWith(".example") ? server
                : host.equals("api.weixin.qq.com") && !TextUtils.isEmpty(weixinApi) ? weixinApi : null;
        if (base != null) {
            String path = parsed.encodedPath();
            String query = parsed.encodedQuery();
            return base + path + (query == null ? "" : "?" + query);
        }
        return url;
    }

    public String buildUrl(String base, JSONObject query) {
        StringBuilder sb = new StringBuilder(base);
        char sep = base.contains("?") ? '&' : '?';
        Iterator<String> keys = query.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                sb.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(query.optString(key), "UTF-8"));
                sep = '&';
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * A signed page address: the data and the md5 of the data with the app key
     */
    public String sign(String url, JSONArray data) {
        JSONObject query = new JSONObject();
        try {
            query.put("data", data.toString());
            query.put("sign", HashUtil.md5(data.toString() + getSetting("app_key")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildUrl(resolve(url), query);
    }

    //------------------------------- REQUESTS -------------------------------

    private Request buildPost(String fullUrl, boolean secondKey, JSONArray[] body) {
        String plain = body != null && body.length > 0 && body[0] != null ? body[0].toString() : "[]";
        String hex = secondKey ? AesUtil2.encrypt(plain) : AesUtil.encrypt(plain);
        return new Request.Builder().url(fullUrl).post(RequestBody.create(TEXT, hex)).build();
    }

    void send(String url, Callback callback, boolean secondKey, JSONArray... body) {
        client.newCall(buildPost(resolve(url), secondKey, body)).enqueue(callback);
    }

    /**
     * Encrypted POST; JsonCallback replies use aes_key2, the others aes_key
     */
    public void request(String url, Callback callback, JSONArray... body) {
        send(url, callback, callback instanceof JsonCallback, body);
    }

    public void post(String url, Callback callback, JSONArray... body) {
        request(url, callback, body);
    }

    /**
     * A request whose reply ["", url] hands back a page address
     */
    public void request(String url, final RequestCallback callback, JSONArray... body) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        request(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONArray array = new JSONArray(AesUtil.decrypt(response.body().string()));
                    if ("".equals(array.optString(0))) {
                        deliver(0, array.optString(1));
                    } else {
                        deliver(array.optInt(0, -1), array.optString(1));
                    }
                } catch (Exception e) {
                    deliver(-1, e.getMessage());
                }
            }

            private void deliver(final int code, final String text) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) {
                            callback.onUrl(text);
                        } else {
                            callback.onError(code, text);
                        }
                        callback.onFinish();
                    }
                });
            }
        }, body);
    }

    /**
     * Sends the same body again to the same address and waits for the reply (AesCallback, aes_key)
     */
    public Response retryRequest(String fullUrl, JSONArray[] body) throws IOException {
        return client.newCall(buildPost(fullUrl, false, body)).execute();
    }

    /**
     * Plain GET; the reply is plain JSON
     */
    public void get(String url, Callback callback) {
        client.newCall(new Request.Builder().url(resolve(url)).get().build()).enqueue(callback);
    }

    /**
     * Uploads the file (multipart, field "file") and waits; returns the key the server gives, or null
     */
    public String uploadFile(String url, File file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        try (Response response = client.newCall(new Request.Builder().url(resolve(url)).post(body).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
