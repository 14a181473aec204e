/*
 * Runs a 60-second countdown on a code button and sends a verification code request at once. The
 * constructor disables the view, starts a CountDownTimer that writes the remaining seconds into
 * it, then calls requestLoginCode for mode 2 or requestCode otherwise. Replies and failures end in
 * reset(), which re-enables the view, cancels the timer and drops the view, except that a first
 * login request that fails or is answered "10015" is sent again.
 */
package com.melrolor.sdk.api.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.NetworkConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class VerificationCodeTimer {

    /**
     * Nulled by reset(), after which the timer callbacks leave the view alone.
     */
    private TextView view;
    private CountDownTimer timer;
    /**
     * Only requestLoginCode reads or raises it.
     */
    private int requestCount;

    /**
     * Mode 1 sends the plain code request for account.
     */
    public static VerificationCodeTimer createCodeTimer(Context context, TextView view, String account) {
        return new VerificationCodeTimer(context,  view, account, 1);
    }

    /**
     * Mode 2 sends the login code request.
     */
    public static VerificationCodeTimer createLoginTimer(Context context, TextView view, String account) {
        return new VerificationCodeTimer(context,  view, account, 2);
    }


    public VerificationCodeTimer(Context context, TextView view, String account, final int mode) {
        // Disabled here at once; each tick disables it again until onFinish or reset().
        view.setEnabled(false);
        this.view = view;
        timer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (VerificationCodeTimer.this.view == null) return;
                VerificationCodeTimer.this.view.setEnabled(false);
                // Integer division truncates: 59,400 ms left shows "59s".
                VerificationCodeTimer.this.view.setText((millisUntilFinished / 1000)+"s");
            }

            @Override
            public void onFinish() {
                // Clearing timer lets a later reset() skip cancelling a timer that already
                // finished.
                timer = null;
                if (VerificationCodeTimer.this.view == null) return;
                VerificationCodeTimer.this.view.setEnabled(true);
                VerificationCodeTimer.this.view.setText("验证码");
            }
        };
        timer.start();

        // Any mode other than 2 takes the plain code request.
        if (mode == 2) {
            requestLoginCode(context, account);
        } else {
            requestCode(context, account);
        }
    }

    private void requestLoginCode(final Context context, final String account) {
        // requestCount counts attempts since the last reset, which allows one automatic retry. The
        // first attempt is repeated on failure or on status "10015"; the second always ends with
        // reset() and a toast.
        requestCount++;
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ao");
        jsonArray.put(NetworkConfig.getUserInfo().getUserId());
        // The type flag is 1 when account is empty and 2 otherwise; the account itself follows
        // either way.
        if (TextUtils.isEmpty(account)) {
            jsonArray.put(1);
        } else {
            jsonArray.put(2);
        }
        jsonArray.put(account);

        HttpClient.API.request("https://login.example", new AesCallback(jsonArray) {
            @Override
            public Object parseResult(JSONArray jsonArray) {
                return jsonArray;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onArray(JSONArray jsonArray) {
                try {
                    // A reply to the retry ends the flow whatever its status, showing the message
                    // at index 1.
                    if (requestCount > 1) {
                        reset();
                        Toast.makeText(context, jsonArray.getString(1), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Index 0 is the status, index 1 the message. Example: a first reply ["10015",
                    // …] sends the request again with requestCount at 2, so the next reply takes
                    // the branch above.
                    if (jsonArray.getString(0).equals("10015")) {
                        requestLoginCode(context, account);
                    } else {
                        reset();
                        Toast.makeText(context, jsonArray.getString(1), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply not shaped as expected ends the countdown without a toast.
                    reset();
                }

            }

            @Override
            public void onFail(String message) {
                // The same rule as for replies: a failure of the retry ends the flow, a failure of
                // the first attempt sends it again.
                if (requestCount > 1) {
                    reset();
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else {
                    requestLoginCode(context, account);
                }
            }

            @Override
            public void onFinish() {

            }
        }, jsonArray);
    }

    private void requestCode(final Context context, String account) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("ag");
        jsonArray.put(account);

        HttpClient.API.request("https://login.example", new AesCallback(jsonArray) {
            @Override
            public Object parseResult(JSONArray jsonArray) {
                return jsonArray;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onArray(JSONArray jsonArray) {
                // Any reply to the plain code request ends the countdown and re-enables the view
                // before the message is shown.
                reset();
                try {
                    // If index 1 is missing the toast is skipped, but reset() has already run.
                    Toast.makeText(context, jsonArray.getString(1),Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String message) {
                reset();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {

            }
        }, jsonArray);
    }

    /**
     * Dropping the view reference stops later ticks and onFinish from touching it. requestCount
     * returns to 0, so the next login request gets its retry again.
     */
    public void reset() {
        if (view != null) {
            view.setText("验证码");
            view.setEnabled(true);
            view = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        requestCount = 0;
    }
}
