/*
 * Runs the phone binding screen, which either binds a first phone number or replaces one already
 * on the account. initData picks the starting form from the stored user info, and the click
 * handler starts a code countdown or calls submitBind. submitBind posts one of two requests
 * depending on whether the phone field is enabled. BindPhoneCallback then moves the form between
 * its three layouts (resetForm, fillPhone, showBindMode), ends the flow with logout or finishAll,
 * or asks the user to confirm unbinding and resubmits with a server token.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.model.ApiInfo;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.VerificationCodeTimer;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.ui.view.MessageInfo;

public class BindPhoneFragment extends BaseTitleFragment {
    private EditText phoneInput;
    private EditText codeInput;
    private TextView codeButton;
    private TextView tipView;
    private Button bindButton;
    /**
     * Set only when the user taps the code button, so it stays null until then; every reset path
     * checks for null first.
     */
    private VerificationCodeTimer codeCountdown;
    /**
     * Remembers whether initData found an existing value. After a successful bind, true leads to
     * logout and false leads to finishAll.
     */
    private boolean phonePrefilled;

    /**
     * initData reads the tag back from the same "TAG_FRAGMENT" key, so the two key strings must
     * stay equal.
     */
    public static BindPhoneFragment newInstance(String tag) {
        BindPhoneFragment fragment = new BindPhoneFragment();
        Bundle args = new Bundle();
        args.putString("TAG_FRAGMENT", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_bindphone");
        phoneInput = view.findViewById(getIdRes("gz_bind_et_phone"));
        codeInput = view.findViewById(getIdRes("gz_bind_et_yzm"));
        codeButton = view.findViewById(getIdRes("gz_bind_txt_yzm"));
        bindButton = view.findViewById(getIdRes("gz_bind_btn_bind"));
        tipView = view.findViewById(getIdRes("gz_bind_tv_tishi"));
        return view;
    }

    @Override
    protected void onContentClick(int viewId) {
        // A code request needs a non-empty trimmed phone; otherwise a toast is shown and no timer
        // is created.
        if (viewId == getIdRes("gz_bind_txt_yzm")) {
            String phone = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }

            // When the field is disabled (fillPhone mode), the timer gets an empty string instead
            // of the displayed text. Each tap replaces codeCountdown with a new timer.
            String phoneToSend = phoneInput.isEnabled() ? phone : "";
            codeCountdown = VerificationCodeTimer.createLoginTimer(getActivity().getApplicationContext(), codeButton, phoneToSend);
        } else if (viewId == getIdRes("gz_bind_btn_bind")) {
            // A null token makes submitBind send the typed code rather than a resubmission token.
            submitBind(null);
        }
    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_bindphone_title"));
        codeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);

        String tag = getArguments().getString("TAG_FRAGMENT");
        // Only tag "2" hides back and close. A missing or other tag leaves them as the base class
        // set them.
        if (!TextUtils.isEmpty(tag) && tag.equals("2")) {
            setBackHidden(true);
            setCloseHidden(true);
        }

        // Reset here as well as on creation, so a repeated initData cannot leave a stale true.
        phonePrefilled = false;
        ApiInfo info = NetworkConfig.getUserInfo();
        if (info != null && !TextUtils.isEmpty(info.getToken())) {
            // The stored token is shown in the phone field, and the field is locked. Submitting
            // then takes the verify branch in submitBind.
            fillPhone(info.getToken());
            phonePrefilled = true;
        } else {
            resetForm();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so it does not keep updating codeButton after the view is gone.
        if (codeCountdown != null) {
            codeCountdown.reset();
        }
    }

    /**
     * Used when no user info or token exists: the phone field is editable and empty, and the
     * button and tip use the first-bind wording.
     */
    private void resetForm() {
        phoneInput.setText("");
        phoneInput.setEnabled(true);
        codeInput.setText("");
        if (codeCountdown != null) {
            codeCountdown.reset();
        }
        codeButton.setText(getStringRes("gz_fragment_bindphone_hqyzm"));
        codeButton.setEnabled(true);
        bindButton.setText(getStringRes("gz_fragment_bindphone_title"));
        tipView.setVisibility(View.VISIBLE);
        tipView.setText(getStringRes("gz_fragment_bindphone_tishi1"));
    }

    /**
     * Locks the phone field. A null or empty argument keeps whatever text is already there, which
     * is how handleSuccess calls it.
     */
    private void fillPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
        }
        phoneInput.setEnabled(false);
        codeInput.setText("");
        if (codeCountdown != null) {
            codeCountdown.reset();
        }
        codeButton.setText(getStringRes("gz_fragment_bindphone_hqyzm"));
        codeButton.setEnabled(true);
        bindButton.setText(getStringRes("gz_fragment_bindphone_ghsjh"));
        tipView.setVisibility(View.VISIBLE);
        tipView.setText(getStringRes("gz_fragment_bindphone_tishi"));
    }

    /**
     * Reached after the current phone's code is accepted: the form clears and unlocks for a new
     * number, with the rebind button label.
     */
    private void showBindMode() {
        phoneInput.setText("");
        phoneInput.setEnabled(true);
        codeInput.setText("");
        if (codeCountdown != null) {
            codeCountdown.reset();
        }
        codeButton.setText(getStringRes("gz_fragment_bindphone_hqyzm"));
        codeButton.setEnabled(true);
        bindButton.setText(getStringRes("gz_fragment_bindphone_bdxsjh"));
        tipView.setVisibility(View.VISIBLE);
        tipView.setText(getStringRes("gz_fragment_bindphone_tishi"));
    }

    /**
     * Both fields are validated in order, phone first, so an empty phone hides a missing-code
     * message. Loading is shown only after both pass. Every callback path that runs with a live
     * fragment hides it again.
     */
    private void submitBind(final String token) {
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            listener.showToast(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }

        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            listener.showToast(getString(getStringRes("gz_login_hint_yzm")));
            return;
        }

        listener.showLoading();
        // The enabled state of the phone field is the only thing that chooses between binding and
        // verifying.
        if (phoneInput.isEnabled()) {
            // Bind new phone number
            String end = null;
            String rebind = code;
            // With a token, the token is sent in place of the typed code and a trailing "1" is
            // appended. The code field must still be non-empty to get this far. Without a token,
            // the array has four elements instead of five.
            if (!TextUtils.isEmpty(token)) {
                end = "1";
                rebind = token;
            }

            JSONArray array = new JSONArray();
            array.put("aq");
            array.put(NetworkConfig.getUserInfo().getAppId());
            array.put(phone);
            array.put(rebind);
            if (!TextUtils.isEmpty(end)) {
                array.put(end);
            }
            // rebind true tells the callback that success means the number is now bound.
            HttpClient.API.post("https://login.sdk.example", new BindPhoneCallback(this, array, true), array);
        } else {
            // Verify the code of the bound phone before a new number can be entered
            JSONArray array = new JSONArray();
            array.put("ap");
            array.put(NetworkConfig.getUserInfo().getAppId());
            array.put(code);
            // rebind false makes success switch the form to showBindMode instead of finishing.
            HttpClient.API.post("https://login.sdk.example", new BindPhoneCallback(this, array, false), array);
        }
    }

    /**
     * A static class holding only a weak reference, so a pending request does not keep the
     * fragment alive. Every handler returns silently once the fragment has been collected.
     */
    private static class BindPhoneCallback extends AesCallback {
        private WeakReference<BindPhoneFragment> fragmentRef;
        private boolean rebind;

        BindPhoneCallback(BindPhoneFragment fragment, JSONArray array, boolean rebind) {
            super(array);
            fragmentRef = new WeakReference<>(fragment);
            this.rebind = rebind;
        }

        @Override
        public Object parseResult(JSONArray array) {
            // The decrypted array is handed unchanged to onSuccess.
            return passThrough(array);
        }

        @Override
        public void onSuccess(Object o) {
            handleSuccess((JSONArray) o);
        }

        public void handleSuccess(JSONArray array) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            BindPhoneFragment fragment = fragmentRef.get();
            fragment.listener.hideLoading();
            // Calling fillPhone(null) locks the field and keeps the number just bound on screen,
            // before the flow leaves the page.
            if (rebind) {
                fragment.fillPhone(null);
                if (fragment.phonePrefilled) {
                    fragment.listener.showToast("绑定新手机号成功，请重新登录");
                    fragment.listener.logout();
                } else {
                    fragment.listener.finishAll();
                    fragment.listener.showToast("手机号绑定成功");
                }
            } else {
                fragment.showBindMode();
            }
        }

        /**
         * Left empty, so loading is hidden by handleSuccess, onArray and onFail individually.
         */
        @Override
        public void onFinish() {
        }

        @Override
        public void onArray(JSONArray array) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            final BindPhoneFragment fragment = fragmentRef.get();
            try {
                // optString returns an empty string for a missing element, so this comparison
                // cannot throw. The user-info refresh has empty callbacks; only the toast tells
                // the user.
                if (array.optString(0).equals("10015")) {
                    AccountRequests.fetchUserInfo(new ResultCallback<JSONArray>() {
                        @Override
                        public void onSuccess(JSONArray jsonArray) {
                        }

                        @Override
                        public void onFailure(int code, String e) {
                        }
                    });
                    fragment.listener.hideLoading();
                    fragment.listener.showToast("登录状态已过期，请重试");
                    return;
                } else if (array.optString(0).equals("-1023")) {
                    fragment.listener.hideLoading();

                    // The phone is bound elsewhere: confirm twice, then resubmit with the returned token
                    JSONArray data = array.getJSONArray(2);
                    // Element 2 holds a nested array: index 0 is the dialog message and index 1 is
                    // the token. A missing element 2 throws and lands in the JSONException branch.
                    final String bindToken = data.optString(1);
                    final String message = data.optString(0);
                    new MessageDialog(fragment.getActivity(), new MessageInfo("温馨提示", message, "解绑并绑定", "取消"),
                            new MessageDialog.ButtonListener() {
                                @Override
                                public void onLeftClick(View v) {
                                    new MessageDialog(fragment.getActivity(), new MessageInfo("请再次确认", message, "确认解绑并绑定", "取消"),
                                            new MessageDialog.ButtonListener() {
                                                @Override
                                                public void onLeftClick(View v) {
                                                    // Only the left button of the second dialog
                                                    // resubmits. Cancel on either dialog leaves the form
                                                    // as it was, with loading already hidden.
                                                    fragment.submitBind(bindToken);
                                                }

                                                @Override
                                                public void onRightClick(View v) {

                                                }
                                            }).show();
                                }

                                @Override
                                public void onRightClick(View v) {

                                }
                            }).show();

                    return;
                } else {
                    // Any other status shows element 1 as the message. If it is missing, getString
                    // throws and the catch shows the raw array instead.
                    fragment.listener.showToast(array.getString(1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The raw array is appended so the user sees the unexpected response.
                fragment.listener.showToast("数据出错了，请重试" + array.toString());
            }

            // Reached by the generic-error and exception paths; the two status branches above hide
            // loading themselves and return early.
            fragment.listener.hideLoading();
        }

        @Override
        public void onFail(String msg) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            BindPhoneFragment fragment = fragmentRef.get();
            // Network failure hides loading and shows the message as given.
            fragment.listener.hideLoading();
            fragment.listener.showToast(msg);
        }

        public JSONArray passThrough(JSONArray array) {
            return array;
        }
    }
}
