/*
 * Adapts an OkHttp call to main-thread callbacks by turning each outcome into a Message on a
 * main-looper Handler. A message with what 1 carries a parsed result, what 2 carries the raw JSON
 * when res_code is non-empty, and what 3 carries an error string. The handler delivers one message
 * to onResult, onData or onError, then calls onFinish, removes any pending messages and drops its
 * owner. Because of this, each instance reports at most once and later messages are ignored.
 * Subclasses supply parse and the handlers, and postResult and postError let them post outcomes
 * directly.
 */
package com.melrolor.group.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.melrolor.group.util.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseCallback<T> implements Callback {

    /**
     * Bound to the main looper, so subclass handlers run on the UI thread whichever OkHttp thread
     * delivered the response.
     */
    private final MainHandler<T> handler = new MainHandler<>(this);

    /**
     * 将返回的 JSON 解析为结果对象
     */
    protected abstract T parse(JSONObject obj);

    public abstract void onFinish();

    protected abstract void onResult(T obj);

    public abstract void onError(String error);

    protected abstract void onData(JSONObject obj);

    /**
     * The following cases all fall through to a what-3 message with an empty error: a missing or
     * empty body, an IOException, unparsable JSON, or a missing res_code. Only an empty res_code
     * goes through parse. Any other value, e.g. "1001", sends the whole object to onData.
     */
    protected void onResponse(Response response) {
        try {
            if (response.body() != null) {
                String body = response.body().string();
                if (!TextUtils.isEmpty(body)) {
                    Logger.logDebug(response.request().url().url().toString() + "" + body);
                    try {
                        JSONObject obj = new JSONObject(body);
                        String resCode = obj.getString("res_code");
                        if ("".equals(resCode)) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = parse(obj);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = obj;
                            handler.sendMessage(msg);
                        }
                        // Returning here skips the generic error below, so exactly one message is
                        // sent per response.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = "";
        handler.sendMessage(msg);
    }

    protected void postResult(Object obj) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    protected void postError(String obj) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = e.getMessage();
        handler.sendMessage(msg);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            onResponse(response);
        } else {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = "";
            try {
                msg.obj = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Discards only the messages still queued on this instance's handler; the HTTP call itself is
     * not touched.
     */
    protected void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    private static class MainHandler<T> extends Handler {
        private ResponseCallback<T> owner;

        MainHandler(ResponseCallback<T> owner) {
            super(Looper.getMainLooper());
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (owner == null) {
                return;
            }
            // 1: 成功, 2: 服务端返回错误码, 3: 请求失败
            switch (msg.what) {
                case 1:
                    // A null parse result is reported through onError with an empty message
                    // instead of reaching onResult.
                    T obj = (T) msg.obj;
                    if (obj == null) {
                        owner.onError("");
                    } else {
                        owner.onResult(obj);
                    }
                    break;
                case 3:
                    String error = (String) msg.obj;
                    owner.onError(error);
                    break;
                case 2:
                    JSONObject resultObject = (JSONObject) msg.obj;
                    owner.onData(resultObject);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
            // This runs after every handled message, including unknown what values. It then clears
            // the queue and the owner reference, so nothing further is delivered and the handler
            // no longer holds the callback.
            owner.onFinish();
            owner.cancel();
            owner = null;
        }
    }

}
