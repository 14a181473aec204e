package com.melrolor.group.net;

import org.json.JSONArray;

import okhttp3.Callback;

/**
 * HttpClient under another name (CrashHandler); its replies use aes_key2
 */
public enum ApiClient {
    API;

    public Object getUrlParameter() {
        return HttpClient.API.getDeviceParams();
    }

    public void post(String url, Callback callback, JSONArray body) {
        HttpClient.API.send(url, callback, true, body);
    }
}
