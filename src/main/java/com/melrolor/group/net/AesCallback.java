/*
 * Adapts an OkHttp callback for encrypted responses. handleResponse decrypts the body with AesUtil
 * into a JSONArray and posts one of three message kinds to a handler on the main looper. The
 * handler calls onSuccess, onArray or onFail, then onFinish. An empty body can trigger one
 * synchronous retry with the stored request arrays. After the first delivered message the handler
 * clears its queue and drops its link to the callback, so each instance reports at most one
 * outcome.
 */
package com.melrolor.group.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;

import org.json.JSONArray;

import com.melrolor.group.net.crypto.AesUtil;
import com.melrolor.group.util.Logger;

public abstract class AesCallback<T> implements okhttp3.Callback {

    private final CallbackHandler handler = new CallbackHandler<>(this);

    /**
     * Allows at most one retry: it is cleared before the retry runs, so a second empty body in the
     * recursive handleResponse call sends an error instead of retrying again.
     */
    private boolean firstRequest = true;
    /**
     * Kept so the same arrays can be resent on retry; cancel sets it to null.
     */
    private JSONArray[] requestBody;

    protected AesCallback(JSONArray... request) {
        requestBody = request;
        if (request == null) {
            Logger.logError("----异常--BaseAesCallback-requestBoy=null--");
        }
    }

    /**
     * Also handles the retry's response, which is why isSuccessful is checked here even though
     * onResponse already checked it. A body that cannot be read, or any exception during
     * decrypting or parsing, ends in the final RESULT_ERROR message.
     */
    public void handleResponse(Response response) {
        try {
            if (response.isSuccessful() && response.body() != null) {
                String result = response.body().string();
                String url = response.request().url().url().toString();
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonArray = new JSONArray(AesUtil.decrypt(result));
                    Logger.logDebug(url + "" + jsonArray);
                    // The first element of the decrypted array decides the outcome: a match with
                    // the literal is passed to parseResult and sent as RESULT_OK, and anything
                    // else sends the whole array to onArray.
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
                    // An empty body is retried once when a retry is possible
                    if (firstRequest) {
                        if (ApiRequest.canRetry()) {
                            firstRequest = false;
                            // The retry returns a Response directly, so it runs on the same thread
                            // that called handleResponse.
                            Response backup = HttpClient.API.retryRequest(url, requestBody);
                            handleResponse(backup);
                        }else {
                            Message msg = Message.obtain();
                            msg.what = RESULT_ERROR;
                            msg.obj = "";
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = Message.obtain();
                        msg.what = RESULT_ERROR;
                        msg.obj = "";
                        handler.sendMessage(msg);
                    }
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

        Message msg = Message.obtain();
        msg.what = RESULT_ERROR;
        msg.obj = "";
        handler.sendMessage(msg);
    }

     /**
      * Network failures reach onFail with the exception's message, which can be null.
      */
     @Override
     public void onFailure(Call call, IOException e) {
         Message msg = Message.obtain();
         msg.what = RESULT_ERROR;
         msg.obj = e.getMessage();
         handler.sendMessage(msg);
     }

    /**
     * Unsuccessful status codes send the raw, undecrypted body text to onFail; if reading it
     * throws, a blank error is sent instead.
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

    public abstract void onFail(String status);

    public abstract void onArray(JSONArray data);

    /**
     * Called by the handler after onFinish; removing queued messages keeps a late second result
     * from being delivered.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        requestBody = null;
    }

    private static final int RESULT_OK = 1;
    private static final int RESULT_ARRAY = 2;
    private static final int RESULT_ERROR = 3;

    /**
     * Static, with an explicit reference, so the handler holds no hidden outer-class reference;
     * that reference is nulled after the first message.
     */
    private static class CallbackHandler<T> extends Handler {
        private AesCallback<T> callback;

        CallbackHandler(AesCallback<T> callback) {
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
                    // A null from parseResult is reported as a failure rather than passed to
                    // onSuccess.
                    if (msg.obj == null) {
                        callback.onFail("");
                    } else {
                        // Unchecked cast; RESULT_OK objects only come from parseResult, which
                        // returns T.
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

    /**
     * DEFAULT writes messages through OkHttp's Platform logger at INFO level.
     */
    public interface LogPrinter {
        void log(String message);

        LogPrinter DEFAULT = new LogPrinter() {
            @Override
            public void log(String message) {
                Platform.get().log(Platform.INFO, message, null);
            }
        };
    }
}
