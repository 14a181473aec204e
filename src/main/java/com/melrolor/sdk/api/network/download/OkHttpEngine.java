/*
 * Enum singleton that holds one OkHttpClient for the download code, configured with 60-second
 * timeouts and HTTP/1.1 only. executeRequest performs a blocking GET and hands the Response to the
 * caller, who must close it. enqueueRangeRequest starts an asynchronous GET for an inclusive byte
 * range and reports the result through the caller's Callback.
 */
package com.melrolor.sdk.api.network.download;

import com.melrolor.sdk.api.util.LogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public enum OkHttpEngine {
    OKHTTP;
    private OkHttpClient client;

    OkHttpEngine() {
        final OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // Connect, read and write timeouts are each 60000 ms, so a stalled transfer fails after
        // one minute of inactivity.
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        client = builder.build();
    }

    /**
     * Blocks the calling thread until headers arrive; connection errors are thrown as IOException.
     */
    public Response executeRequest(String url) throws IOException {
        LogUtils.logDebug("" + url);
        final Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute();
    }

    public Call enqueueRangeRequest(String url, long from, long to, Callback callback) {
        Call call = null;
        try {
            // The Range header is inclusive at both ends: from 0 to 1023 asks for 1024 bytes.
            final Request request = new Request.Builder().url(url).addHeader("Range", "bytes=" + from + "-" + to).build();
            call = client.newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Build or enqueue errors such as a malformed URL reach the callback with null call
            // and null exception, and the method then returns null.
            callback.onFailure(null, null);
        }
        return call;
    }
}
