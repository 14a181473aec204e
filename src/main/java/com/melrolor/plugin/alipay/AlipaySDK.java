/*
 * Starts an Alipay app payment on a background thread and reports the outcome through a
 * ResultCallback on the main thread. The worker thread makes the payV2 call, wraps the returned
 * map in a Message and sends it to a Handler on the main looper. That Handler maps the
 * resultStatus string either to onSuccess with the merchant order number or to onFailure with a
 * message. Each pay call builds its own Handler and thread, so payments started in parallel share
 * no state.
 */
package com.melrolor.plugin.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.melrolor.group.callback.ResultCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipaySDK {

    public void pay(final Activity activity, final String orderInfo, final ResultCallback<String> callback) {

        // Bound to the main looper, so every callback call runs on the UI thread whichever thread
        // sent the message.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == SDK_PAY_FLAG) {
                    // A null map from payV2 is treated as a plain payment failure.
                    if (msg.obj == null) {
                        callback.onFailure(-1, "订单支付失败");
                    } else {
                        Map<String, String> result = (Map<String, String>) msg.obj;
                        String payRet = result.get(PAY_RESULT_KEY);
                        String resultStatus = result.get(PAY_RESULT_STATUS_KEY);
                        // Only status 9000 counts as success. The result string is then parsed as
                        // JSON, and the out_trade_no inside alipay_trade_app_pay_response is
                        // returned. Each other listed status maps to its own message, and any
                        // unlisted status falls to the generic retry message.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            try {
                                JSONObject payJson = new JSONObject(payRet);
                                payJson = payJson.getJSONObject("alipay_trade_app_pay_response");
                                callback.onSuccess(payJson.getString("out_trade_no"));
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                                callback.onFailure(-1, "支付成功，但支付宝返回结果解析异常");
                            }

                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            callback.onFailure(-1, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
                        } else if (TextUtils.equals(resultStatus, "4000")) {
                            callback.onFailure(-1, "订单支付失败");
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            callback.onFailure(-1, "重复请求");
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            callback.onFailure(-1, "已取消支付");
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            callback.onFailure(-1, "网络连接出错");
                        } else if (TextUtils.equals(resultStatus, "6004")) {
                            callback.onFailure(-1, "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
                        } else {
                            callback.onFailure(-1, "支付出错，请重新支付");
                        }
                    }
                }
            }
        };

        // payV2 waits for the payment flow to finish, so it runs on its own thread rather than the
        // caller's.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                Map<String, String> result = payTask.payV2(orderInfo, true);
                Message msg = handler.obtainMessage();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private final static String PAY_RESULT_STATUS_KEY = "resultStatus";
    private final static String PAY_RESULT_KEY = "result";

    /**
     * Message tag that handleMessage checks; messages with any other what value are ignored.
     */
    private static final int SDK_PAY_FLAG = 9;
}
