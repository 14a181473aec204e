/*
 * Decrypts an OkHttp response body with AesUtil2 into a JSONArray and reports the result on the
 * main thread, with no retry. A handler bound to the main looper calls onSuccess, onArray or
 * onFail, then onFinish. It then drops its callback, so any later messages for the same instance
 * are ignored.
 */
package com.melrolor.group.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;

import com.melrolor.group.net.crypto.AesUtil2;
import com.melrolor.group.util.Logger;

public abstract class JsonCallback<T> implements okhttp3.Callback {
    private final CallbackHandler handler = new CallbackHandler<>(this);

    /**
     * The arrays are accepted but not kept; nothing in this class resends a request.
     */
    protected JsonCallback(JSONArray... groups) {
    }

    /*Handle the response, the data returned by the network to json*/
    public void handleResponse(Response response) {
        try {
            if (response.isSuccessful() && response.body() != null) {
                String result = response.body().string();
                String url = response.request().url().url().toString();
                // An empty body goes straight to onFail, with no second attempt.
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonArray = new JSONArray(AesUtil2.decrypt(result));
                    Logger.logDebug(url + "" + jsonArray);
                    // The first element decides the outcome: a match with the literal is parsed
                    // into T and sent as RESULT_OK, and anything else delivers the whole array to
                    // onArray.
                    if ("".equals(jsonArray.optString(0))) {
                        Message msg = Message.obtain();
                        msg.what = RESULT_OK;
                        msg.obj = parseResult(jsonArray);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = RESULT_ARRAY;
                        msg.obj = jsonArray;
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.what = RESULT_ERROR;
                    msg.obj = "";
                    handler.sendMessage(msg);
                }
                return;
            }
            if (response.body() != null) {
                try {
                    Message msg = Message.obtain();
                    msg.what = RESULT_ERROR;
                    msg.obj = response.body().string();
                    handler.sendMessage(msg);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the status is unsuccessful and there is no body, when reading that body
        // throws, or when decrypting or parsing throws.
        Message msg = Message.obtain();
        msg.what = RESULT_ERROR;
        msg.obj = "";
        handler.sendMessage(msg);
    }

    /**
     * e.getMessage() can be null, so onFail may receive null.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Message msg = Message.obtain();
        msg.what = RESULT_ERROR;
        msg.obj = e.getMessage();
        handler.sendMessage(msg);
    }

    /**
     * Unsuccessful codes pass the raw body text to onFail without decrypting it.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            handleResponse(response);
        } else {
            try {
                Message msg = Message.obtain();
                msg.what = RESULT_ERROR;
                msg.obj = response.body().string();
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = RESULT_ERROR;
                msg.obj = "";
                handler.sendMessage(msg);
            }
        }
    }

    /*Returns the data in the same generic category as the method request line*/
    public abstract T parseResult(JSONArray jsonArray);

    public abstract void onFinish();

    public abstract void onSuccess(T result);

    /**
     * Failures are routed to onError, which does nothing by default, so a subclass can override
     * either method; overriding onFail bypasses onError.
     */
    public void onFail(String status) {
        onError(status);
    }

    public void onError(String error) {
    }

    public abstract void onArray(JSONArray data);

    /**
     * Only clears queued messages; the handler itself nulls its callback after dispatch.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    private static final int RESULT_OK = 1;
    private static final int RESULT_ARRAY = 2;
    private static final int RESULT_ERROR = 3;

    /**
     * Holds the callback until the first message is handled; after that handleMessage returns
     * early, so each instance reports one outcome.
     */
    private static class CallbackHandler<T> extends Handler {
        private JsonCallback<T> callback;

        CallbackHandler(JsonCallback<T> callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callback == null) {
                return;
            }
            switch (msg.what) {
                case RESULT_OK:
                    // A null parse result counts as a failure with blank text.
                    if (msg.obj == null) {
                        callback.onFail("");
                    } else {
                        T t = (T) msg.obj;
                        callback.onSuccess(t);
                    }
                    break;
                case RESULT_ARRAY:
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    callback.onArray(jsonArray);
                    break;
                case RESULT_ERROR:
                    String error = (String) msg.obj;
                    callback.onFail(error);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

            callback.onFinish();
            callback.cancel();
            callback = null;
        }
    }
}
