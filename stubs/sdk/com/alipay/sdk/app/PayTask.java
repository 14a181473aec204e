// Billing stand-in of Alipay's com.alipay.sdk.app.PayTask (the served alipaysdk cannot reach a payment host here and
// never calls back). payV2 answers what the cashier would hand back: unpaid ("6001", the cashier left without
// paying) unless a test's own call to setAnswer says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /** Sets the answer of the next payV2 call (resultStatus, result JSON, memo). */
    public static void setAnswer(String resultStatus, String result, String memo) {
        answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        answer.put("memo", memo);
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.d("PayTask", "payV2 " + orderInfo);
        Map<String, String> result = answer;
        answer = null;
        if (result == null) {
            result = new HashMap<>();
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "");
        }
        return result;
    }
}
