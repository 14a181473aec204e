/*
 * Implements a self-contained account channel. While no floating button is shown, each onResume
 * opens a register/login dialog. A successful account request reports the login to the listener
 * and shows a floating button whose tap logs out, which clears the button so the dialog returns on
 * the next resume. login instead loads the URL from a login request into a floating web panel. The
 * activity given to attach is kept for that panel, while the dialogs and toasts use the activity
 * passed to each call.
 */
package com.melrolor.group.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.RequestCallback;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.callback.ResultListener;
import com.melrolor.group.net.ApiRequest;
import com.melrolor.group.util.HashUtil;
import com.melrolor.group.util.Logger;
import com.melrolor.group.widget.FloatButton;
import com.melrolor.group.widget.FloatWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountChannel extends BaseChannel {

    /**
     * Set by showFloat after a successful account request and cleared by hideFloat on logout.
     * onResume treats null as not logged in.
     */
    private FloatButton floatButton;
    /**
     * Replaced on every login call, and holds whatever page onUrl last loaded.
     */
    private FloatWebView webPanel;
    /**
     * The activity from attach. login builds its web panel on this field rather than on its own
     * argument, so attach must run before login.
     */
    private Activity activity;

    @Override
    public void attach(Activity activity, ResultListener listener) {
        super.attach(activity, listener);
        this.activity = activity;
    }

    private void showFloat(final Activity activity) {
        // Any earlier button is dismissed first, so repeated successes never leave two on screen.
        hideFloat();
        floatButton = new FloatButton(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity captured here is the one from the dialog that completed the login.
                onLogout(activity);
            }
        });
    }

    private void hideFloat() {
        if (floatButton != null) {
            floatButton.dismiss();
            floatButton = null;
        }
    }

    @Override
    public void onLogout(Activity activity) {
        super.onLogout(activity);
        hideFloat();
        // Reports a switch of account with code 0 after the button is removed, so the next
        // onResume shows the login dialog again.
        getListener().onSwitchAccount(0);
    }

    @Override
    public void onResume(final Activity activity) {
        if (floatButton == null) {
            // onResume runs on every return to the foreground, so the dialog is opened each time
            // while no button exists.
            showLoginDialog(activity);
        }
    }

    @Override
    public void login(final Activity activity, JSONObject gameData) {
        webPanel = new FloatWebView(this.activity);
        // onStart and onFinish are left empty. Only the URL and the error message are acted on.
        ApiRequest.requestLogin(gameData, new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onUrl(String url) {
                webPanel.loadUrl(url);
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(int code, String message) {
                // An error is only shown as a toast, and the listener is not told.
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

        });
    }

    @Override
    public void onExit(Activity activity) {
        super.onExit(activity);
        // The dialog is built after the base exit step. Exiting reports 0 and continuing reports
        // -1, both through onExitResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog dialog = builder.setTitle("是否要退出游戏")
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    // 退出
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onExitResult(0);
                    }
                }).setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
                    // 继续游戏
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onExitResult(-1);
                    }
                })
                .create();
        dialog.show();

    }

    private void showLoginDialog(final Activity activity) {

        // Both fields start pre-filled, so pressing a button straight away sends those values.
        final EditText etName = new EditText(activity);
        etName.setHint("请输入用户名");
        etName.setText("tt123");
        final EditText etPassword = new EditText(activity);
        etPassword.setHint("请输入密码");
        etPassword.setText("123456");
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(etPassword, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("注册/登录");
        builder.setView(layout);
        // The dialog can't be cancelled, so the back key doesn't close it. Every failure path
        // calls showLoginDialog again to build a fresh one.
        builder.setCancelable(false);
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = etName.getText().toString();
                String password = etPassword.getText().toString();
                // If either field is empty, the user gets a toast and the dialog reopens, and no
                // request is sent.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    Toast.makeText(activity.getApplicationContext(), "用户名或密码不能为空", Toast.LENGTH_LONG).show();
                    showLoginDialog(activity);
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("user_name", name);
                        // Only the MD5 of the password is sent. The login button sends is_login
                        // "1" and the register button sends "0", with the same other fields.
                        json.put("user_password", HashUtil.md5(password));
                        json.put("is_login", "1");
                        ApiRequest.requestAccount(json, new ResultCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // Reports success with code 0 and the server data, then shows the
                                // floating button that onResume checks.
                                getListener().onLoginResult(0, data);
                                showFloat(activity);
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                // A failed login shows the server message and reopens the dialog
                                // for another try.
                                showLoginDialog(activity);
                            }

                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), "数据输入错误" + e.getMessage(), Toast.LENGTH_LONG).show();
                        showLoginDialog(activity);
                    }
                }

            }
        });
        builder.setNeutralButton("注册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String name = etName.getText().toString();
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    // 用户名为空且密码为 "test" 时打开调试模式
                    if (!TextUtils.isEmpty(password) && password.equals("test")) {
                        // The debug switch is stored in the cache under key_debug and applied to
                        // Logger at once. The dialog still reports the empty field and reopens.
                        CacheStore.CACHE.put("key_debug", "1");
                        Logger.setDebugEnabled(true);
                    }
                    Toast.makeText(activity.getApplicationContext(), "用户名或密码不能为空", Toast.LENGTH_LONG).show();
                    showLoginDialog(activity);
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("user_name", name);
                        json.put("user_password", HashUtil.md5(password));
                        json.put("is_login", "0");
                        ApiRequest.requestAccount(json, new ResultCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // Registration success is reported the same way as a login, code 0
                                // through onLoginResult, so the user is logged in right away.
                                getListener().onLoginResult(0, data);
                                showFloat(activity);
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                // On failure, the server message is shown behind a
                                // registration-failed prefix before the dialog reopens.
                                Toast.makeText(activity.getApplicationContext(), "注册失败" + msg, Toast.LENGTH_LONG).show();
                                showLoginDialog(activity);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), "数据输入错误" + e.getMessage(), Toast.LENGTH_LONG).show();
                        showLoginDialog(activity);
                    }
                }
            }
        });
        builder.create().show();
    }

}
