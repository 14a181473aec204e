/*
 * Runs the password-reset screen. The user enters a phone number, requests an SMS code through
 * VerificationCodeTimer, and sets a new password. The fields are checked in a fixed order and a
 * positional "ah" array is sent to HttpClient.API with a LoginCallback, so a successful reset
 * continues like a login using the plaintext credentials in accountObj. The remaining links only
 * switch to the register or login screen through the listener.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.ui.VerificationCodeTimer;
import com.melrolor.sdk.api.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends LogoTitleFragment {

    /**
     * This holds the latest countdown so onDestroyView can reset it when the view goes away.
     */
    private VerificationCodeTimer codeTimer;
    private EditText codeInput;
    private EditText passwordInput;
    private Button submitButton;
    private TextView registerLink;
    private TextView loginLink;
    private TextView codeButton;
    private EditText phoneInput;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    protected View createContentView() {
        View inflate = inflateLayout("gz_fragment_resetpwd");
        codeButton = inflate.findViewById(getIdRes("gz_fragment_tv_hqyzm"));
        registerLink = inflate.findViewById(getIdRes("gz_fragment_tv_register"));
        loginLink = inflate.findViewById(getIdRes("gz_fragment_tv_login"));
        phoneInput = inflate.findViewById(getIdRes("gz_fragment_et_user"));
        codeInput = inflate.findViewById(getIdRes("gz_fragment_et_yzm"));
        passwordInput = inflate.findViewById(getIdRes("gz_fragment_et_pwd"));
        submitButton = inflate.findViewById(getIdRes("gz_fragment_btn_login"));
        return inflate;
    }

    @Override
    protected void onContentClick(int id) {
        if (listener == null) {
            return;
        }

        // The checks run in order: phone, empty password, length, then code. Each failure shows
        // its own toast and stops, so the user sees one problem at a time.
        if (id == getIdRes("gz_fragment_btn_login")) {
            String phoneNumber = phoneInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String verifyCode = codeInput.getText().toString().trim();

            if (TextUtils.isEmpty(phoneNumber)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }

            if (TextUtils.isEmpty(password)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_xmmbnwk")));
                return;
            }

            // The length is measured after trimming, so six characters with spaces around them
            // still pass.
            if (password.length() < 6) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_mmcdbns")));
                return;
            }

            if (TextUtils.isEmpty(verifyCode)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_yzmbnwk")));
                return;
            }

            JSONObject accountObj = new JSONObject();
            try {
                accountObj.put("user_name", phoneNumber);
                accountObj.put("user_password", password);
                accountObj.put("is_aut_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request carries the phone number, the MD5 digest of the new password, and the
            // code. The plaintext password is kept only in accountObj.
            JSONArray params = new JSONArray();
            params.put("ah");
            params.put(phoneNumber);
            params.put(CommonUtils.md5(password));
            params.put(verifyCode);

            // Handing LoginCallback the account object lets a successful reset be processed the
            // same way as a login.
            HttpClient.API.request("https://login.vendor.example", new LoginCallback(listener, params, accountObj), new JSONArray[]{params});

        } else if (id == getIdRes("gz_fragment_tv_hqyzm")) {
            String phoneNumber = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }

            // A new countdown replaces the stored reference each time the code button is pressed
            // with a phone number present.
            codeTimer = VerificationCodeTimer.createCodeTimer(getActivity().getApplicationContext(), codeButton, phoneNumber);

        } else if (id == getIdRes("gz_fragment_tv_register")) {
            listener.openRegister();

        } else if (id == getIdRes("gz_fragment_tv_login")) {
            listener.openLogin();

        }

    }

    @Override
    protected void initData() {
        submitButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        loginLink.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown updates codeButton from this view, so it is reset when the view is
        // destroyed.
        if (codeTimer != null) {
            codeTimer.reset();
        }
    }

}
