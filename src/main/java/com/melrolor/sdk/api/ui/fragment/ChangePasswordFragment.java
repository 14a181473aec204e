/*
 * Lets a signed-in user change the password. The click handler validates the three fields locally,
 * and submitChangePassword posts the old, new and confirm values. The anonymous callback hides
 * loading when the request finishes, clears CacheStore and logs out on success, or shows the
 * server's message. Each callback checks that the fragment's listener is non-null before using it.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.NetworkConfig;

public class ChangePasswordFragment extends BaseTitleFragment {
    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private Button submitButton;

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_changepwd");
        oldPwdInput = view.findViewById(getIdRes("gz_bind_et_old_pwd"));
        newPwdInput = view.findViewById(getIdRes("gz_bind_et_new_pwd"));
        confirmPwdInput = view.findViewById(getIdRes("gz_bind_et_new_pwd2"));
        submitButton = view.findViewById(getIdRes("gz_bind_btn_bind"));
        return view;
    }

    @Override
    protected void onContentClick(int viewId) {
        // Checks run in a fixed order: old password, new password, length, then confirmation. The
        // first failure shows its toast and stops, so only one message appears per tap.
        if (viewId == getIdRes("gz_bind_btn_bind")) {
            String oldPwd = oldPwdInput.getText().toString().trim();
            if (TextUtils.isEmpty(oldPwd)) {
                listener.showToast("请输入原密码");
                return;
            }

            String newPwd = newPwdInput.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                listener.showToast("请输入新密码");
                return;
            }
            // The length is measured after trimming. For example, "abc12" (5 characters) or "
            // abcde " (trims to 5) is rejected, while "abc123" passes.
            if (newPwd.length() < 6) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_mmcdbns")));
                return;
            }

            String confirmPwd = confirmPwdInput.getText().toString().trim();
            // An empty confirmation is treated the same as a mismatch, so both give the "not the
            // same" toast.
            if (!TextUtils.isEmpty(confirmPwd) && newPwd.equals(confirmPwd)) {
                submitChangePassword(oldPwd, newPwd, confirmPwd);
            } else {
                listener.showToast("两次输入的新密码不一致");
            }
        }
    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_changepwd_title"));
        submitButton.setOnClickListener(this);
    }

    /**
     * confirmPwd is sent even though it already equals pwd, so the request always carries three
     * password fields after the app id.
     */
    private void submitChangePassword(String oldPwd, String pwd, String confirmPwd) {
        listener.showLoading();
        JSONArray array = new JSONArray();
        array.put("az");
        array.put(NetworkConfig.getUserInfo().getAppId());
        array.put(oldPwd);
        array.put(pwd);
        array.put(confirmPwd);
        // The anonymous callback captures this fragment and reads its listener field when the
        // response arrives.
        HttpClient.API.post("https://login.sdk.example", new AesCallback(array) {
            @Override
            public Object parseResult(JSONArray array) {
                return passThrough(array);
            }

            @Override
            public void onSuccess(Object o) {
                handleSuccess((JSONArray) o);
            }

            @Override
            public void onFinish() {
                // onFinish is the single place loading is hidden, so it also covers onArray and
                // onFail.
                if (listener == null) {
                    return;
                }
                listener.hideLoading();
            }

            public JSONArray passThrough(JSONArray array) {
                return array;
            }

            public void handleSuccess(JSONArray array) {
                if (listener == null) {
                    return;
                }
                // The toast is shown before the cache is cleared and logout is called.
                listener.showToast("密码修改成功，请重新登录");
                CacheStore.CACHE.clear();
                listener.logout();
            }

            @Override
            public void onArray(JSONArray array) {
                try {
                    if (listener == null) {
                        return;
                    }

                    // getString throws if element 0 is missing. The catch only logs in that case,
                    // so no toast appears and the user sees only loading disappear.
                    if (array.getString(0).equals("10015")) {
                        AccountRequests.fetchUserInfo(new ResultCallback<JSONArray>() {
                            @Override
                            public void onSuccess(JSONArray jsonArray) {
                            }

                            @Override
                            public void onFailure(int code, String e) {
                            }
                        });
                        listener.showToast("登录状态已失效，请重试或重新登录");
                    } else {
                        // optString gives an empty string if element 1 is missing, so the toast
                        // may be blank.
                        listener.showToast(array.optString(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String msg) {
                if (listener == null) {
                    return;
                }
                listener.showToast(msg);
            }
        }, array);
    }
}
