/*
 * Drives the registration screen, which has two modes kept in phoneRegister. Phone mode needs a
 * phone number, a password and an SMS code fetched through VerificationCodeTimer. Account mode
 * offers a randomly generated name and password as field hints and can submit those when both
 * fields are left empty. doRegister checks the input and sends a positional "ae" array to
 * HttpClient.API; the plaintext name and password go along in a JSONObject for the callback. In
 * account mode, RegisterCallback also saves a screenshot of the login area once the account is
 * stored, so the generated credentials are kept. Other clicks, including the qqButton and
 * wxButton, are refused until the agreement box is checked.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.VerificationCodeTimer;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileUtils;
import com.melrolor.sdk.api.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends LogoTitleFragment {

    private TextView codeButton;
    private TextView switchButton;
    private TextView loginLink;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText codeInput;
    private CheckBox agreementCheck;
    private TextView agreementLink;
    private TextView privacyLink;
    private FrameLayout codeLayout;
    private Button loginButton;
    private ImageView qqButton;
    private ImageView wxButton;
    private LinearLayout formLayout;

    /**
     * This is true in phone mode and false in account mode; switchMode, the focus listeners and
     * doRegister all branch on it.
     */
    private boolean phoneRegister;
    /**
     * This becomes true once an input gains focus in account mode and the generated hints are
     * replaced by plain prompts. After that, doRegister no longer falls back to the hints.
     */
    private boolean focusHintShown;

    private VerificationCodeTimer codeTimer;

    /**
     * One shared generator serves every instance and supplies the generated account names and
     * passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    protected View createContentView() {
        View inflate = inflateLayout("gz_fragment_register");
        formLayout = inflate.findViewById(getIdRes("gz_register_linl"));
        codeButton = inflate.findViewById(getIdRes("gz_register_tv_hqyzm"));
        switchButton = inflate.findViewById(getIdRes("gz_register_tv_register"));
        loginLink = inflate.findViewById(getIdRes("gz_register_tv_login"));
        accountInput = inflate.findViewById(getIdRes("gz_register_et_user"));
        passwordInput = inflate.findViewById(getIdRes("gz_register_et_pwd"));
        codeInput = inflate.findViewById(getIdRes("gz_register_et_yzm"));
        agreementCheck = inflate.findViewById(getIdRes("gz_register_cb_ty"));
        agreementLink = inflate.findViewById(getIdRes("gz_register_tv_yhxy"));
        privacyLink = inflate.findViewById(getIdRes("gz_register_tv_yszc"));
        codeLayout = inflate.findViewById(getIdRes("gz_register_fl_yzm"));
        loginButton = inflate.findViewById(getIdRes("gz_register_btn_login"));
        qqButton = inflate.findViewById(getIdRes("gz_register_iv_qq"));
        wxButton = inflate.findViewById(getIdRes("gz_register_iv_wx"));
        return inflate;
    }

    @Override
    protected void onContentClick(int id) {
        if (listener == null) {
            LogUtils.logDebug("mCallback == null");
            return;
        }

        if (id == getIdRes("gz_register_tv_hqyzm")) {
            sendVerifyCode();

        } else if (id == getIdRes("gz_register_tv_register")) {
            // Each tap flips the mode and rebuilds hints and visibility for the new mode.
            phoneRegister = !phoneRegister;
            switchMode(phoneRegister);

        } else if (id == getIdRes("gz_register_tv_login")) {
            // The login link, the register button and both social buttons all stop with the
            // agreement toast while the box is unchecked. The agreement and privacy links do not.
            if (!agreementCheck.isChecked()) {
                listener.showToast(getString(getStringRes("gz_dialog_yhxy")));
                return;
            }
            listener.openLogin();

        } else if (id == getIdRes("gz_register_btn_login")) {
            // The fast-click guard comes before the agreement check, so a rapid second tap is
            // dropped silently.
            if (CommonUtils.isFastClick()) {
                return;
            }

            if (!agreementCheck.isChecked()) {
                listener.showToast(getString(getStringRes("gz_dialog_yhxy")));
                return;
            }
            doRegister();

        } else if (id == getIdRes("gz_register_iv_qq")) {
            if (!agreementCheck.isChecked()) {
                listener.showToast(getString(getStringRes("gz_dialog_yhxy")));
                return;
            }
            listener.qqLogin(null);

        } else if (id == getIdRes("gz_register_iv_wx")) {
            if (!agreementCheck.isChecked()) {
                listener.showToast(getString(getStringRes("gz_dialog_yhxy")));
                return;
            }
            listener.weixinLogin(null);

        } else if (id == getIdRes("gz_register_tv_yhxy")) {
            listener.openWebPage(getString(getStringRes("gz_fragment_register_yhxy")), "https://www.vendor.example/agreement.html", false, false);

        } else if (id == getIdRes("gz_register_tv_yszc")) {
            listener.openWebPage(getString(getStringRes("gz_fragment_register_yszc")), "https://www.vendor.example/yinsi.html", false, false);
        }
    }

    /**
     * The switch button always offers the other mode. In phone mode it shows the account-mode
     * label or image, and in account mode the phone-mode one.
     */
    private void switchMode(boolean isPhoneRegister) {
        if (isPhoneRegister) {
            int accountBackground = getDrawableRes("gz_fg_btn_zhzc");
            // getDrawableRes returns 0 when no such image exists; the button then gets a text
            // label instead of a background.
            if (accountBackground == 0) {
                switchButton.setText(getStringRes("gz_fragment_register_account"));
            } else {
                switchButton.setBackgroundResource(accountBackground);
            }

            codeLayout.setVisibility(View.VISIBLE);
            accountInput.setHint(getStringRes("gz_fragment_resetpwd_sjhbnwk"));
            passwordInput.setHint(getStringRes("gz_login_hint_pwd"));

        } else {
            int phoneBackground = getDrawableRes("gz_fg_btn_sjzc");
            if (phoneBackground == 0) {
                switchButton.setText(getStringRes("gz_fragment_register_phone"));
            } else {
                switchButton.setBackgroundResource(phoneBackground);
            }

            codeLayout.setVisibility(View.GONE);
            // Leaving phone mode hides the code row and generates a fresh pair of hints each time.
            randomizeHints();
        }
    }

    // Shows a generated account name and password as hints; they are used if the user leaves the fields empty
    private void randomizeHints() {
        formLayout.setFocusable(true);
        formLayout.setFocusableInTouchMode(true);

        // nextInt(2000000000) is 0..1999999999, so the number is 10000..2000009999 and still fits
        // an int. A draw of 5 gives the hint "g10005".
        int randomCode = RANDOM.nextInt(2000000000) + 10000;
        // The unsigned shift by 2 leaves 0..2^62-1, so adding 10000 cannot overflow. The shortest
        // password, "Gz10000", has seven characters and passes the six-character minimum in
        // doRegister.
        long randomPassword = (RANDOM.nextLong() >>> 2) + 10000;
        accountInput.setHint("g" + randomCode);
        passwordInput.setHint("Gz" + randomPassword);
        // Clearing the flag lets the new hints be used as fallback values until a field gains
        // focus.
        focusHintShown = false;
    }

    @Override
    protected void initData() {
        // When this option is active, phone mode is forced, and the switch is made INVISIBLE,
        // which keeps its layout space, so the user cannot change mode.
        if (NetworkConfig.isOptionSixActive()) {
            phoneRegister = true;
            switchButton.setVisibility(View.INVISIBLE);
        }

        // switchMode must run after the forced mode is set so the first layout matches it.
        switchMode(phoneRegister);

        String qqAppId = NetworkConfig.getQqAppId();
        // A social button is shown only when its app id is non-empty and not "-1".
        if (!TextUtils.isEmpty(qqAppId) && !"-1".equals(qqAppId)) {
            qqButton.setVisibility(View.VISIBLE);
        } else {
            qqButton.setVisibility(View.GONE);
        }

        String weixinAppId = NetworkConfig.getWeixinAppId();
        if (!TextUtils.isEmpty(weixinAppId) && !"-1".equals(weixinAppId)) {
            wxButton.setVisibility(View.VISIBLE);
        } else {
            wxButton.setVisibility(View.GONE);
        }

        codeButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        loginLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
        agreementLink.setOnClickListener(this);
        privacyLink.setOnClickListener(this);

        // Both focus listeners do the same thing. The first focus in account mode swaps the
        // generated hints for plain prompts on both fields and sets focusHintShown, which turns
        // off the empty-field fallback.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !focusHintShown && !phoneRegister) {
                    focusHintShown = true;
                    accountInput.setHint(getString(getStringRes("gz_fragment_register_account_qsrzh")));
                    passwordInput.setHint(getString(getStringRes("gz_login_hint_pwd")));
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !focusHintShown && !phoneRegister) {
                    focusHintShown = true;
                    accountInput.setHint(getString(getStringRes("gz_fragment_register_account_qsrzh")));
                    passwordInput.setHint(getString(getStringRes("gz_login_hint_pwd")));
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown drives codeButton, which belongs to the view being destroyed, so it is
        // reset here.
        if (codeTimer != null) {
            codeTimer.reset();
        }
    }

    /**
     * A phone number is required before a code is requested. The code row is then shown and a
     * countdown starts on codeButton with the application context.
     */
    public void sendVerifyCode() {
        String phoneNumber = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            listener.showToast(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")));
            return;
        }

        codeLayout.setVisibility(View.VISIBLE);
        codeTimer = VerificationCodeTimer.createCodeTimer(getActivity().getApplicationContext(), codeButton, phoneNumber);
    }

    /**
     * Both branches send the same "ae" layout: name, MD5 of the password, "0", a type marker ("SJ"
     * for phone, "KD" for account), and the SMS code, or "" in account mode. The plaintext
     * credentials travel separately in accountObj.
     */
    private void doRegister() {
        if (phoneRegister) {
            String phoneNumber = accountInput.getText().toString().trim();
            if (TextUtils.isEmpty(phoneNumber)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")));
                return;
            }

            String password = passwordInput.getText().toString().trim();
            // The password is trimmed before checking, so "  abc12 " counts as five characters and
            // is rejected.
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_mmcdbns")));
                return;
            }

            String verifyCode = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_yzmbnwk")));
                return;
            }

            // accountObj keeps the plaintext name and password with is_aut_login false for the
            // callback. Only the MD5 digest goes into the request array.
            JSONObject accountObj = new JSONObject();
            try {
                accountObj.put("user_name", phoneNumber);
                accountObj.put("user_password", password);
                accountObj.put("is_aut_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray params = new JSONArray();
            params.put("ae");
            params.put(phoneNumber);
            params.put(CommonUtils.md5(password));
            params.put("0");
            params.put("SJ");
            params.put(verifyCode);

            // Phone registration uses a plain LoginCallback, so no screenshot is taken in this
            // mode.
            HttpClient.API.request("https://login.vendor.example", new LoginCallback(listener, params, accountObj), new JSONArray[]{params});

        } else {

            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();

            // Both fields empty: fall back to the generated account and password shown as hints
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password) &&
                    !focusHintShown && !accountInput.getHint().toString().trim().equals(getString(getStringRes("gz_fragment_register_account_qsrzh"))) &&
                    !accountInput.getHint().toString().trim().equals(getString(getStringRes("gz_fragment_resetpwd_sjhbnwk")))) {
                // The hint is used as the name only when it is not one of the two prompt strings,
                // which means it is still the generated "g…" value.
                account = accountInput.getHint().toString().trim();

                String pwdHint = passwordInput.getHint().toString().trim();
                // The password hint is copied only if it is not the generic prompt. Otherwise
                // password stays empty and the length check below rejects it.
                if (!pwdHint.equals(getString(getStringRes("gz_login_hint_pwd")))) {
                    password = pwdHint;
                }
            }

            if (TextUtils.isEmpty(account)) {
                listener.showToast(getString(getStringRes("gz_fragment_register_account_qsrzh")));
                return;
            }

            // The name must contain a letter. Generated names start with "g" for that reason.
            if (!CommonUtils.containsLetter(account)) {
                listener.showToast(getString(getStringRes("gz_fragment_register_account_zhbxbhygzm")));
                return;
            }

            if (TextUtils.isEmpty(password) || password.length() < 6) {
                listener.showToast(getString(getStringRes("gz_fragment_resetpwd_mmcdbns")));
                return;
            }

            JSONObject accountObj = new JSONObject();
            try {
                accountObj.put("user_name", account);
                accountObj.put("user_password", password);
                accountObj.put("is_aut_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray params = new JSONArray();
            params.put("ae");
            params.put(account);
            params.put(CommonUtils.md5(password));
            params.put("0");
            params.put("KD");
            params.put("");

            // RegisterCallback receives the fragment itself rather than only its listener, so it
            // can reach saveScreenshot after the account is stored.
            HttpClient.API.request("https://login.vendor.example", new RegisterCallback(this, params, accountObj), new JSONArray[]{params});
        }
    }

    // Saves a screenshot of the login area to the gallery so the user keeps the new account and password
    private String saveScreenshot(String accountName) {
        // Returns the saved file path, or null when the activity or a layout to capture is missing
        // or writing fails.
        if (getActivity() == null) {
            return null;
        }

        // The named view in the host activity is captured first; the fragment's own content layout
        // is used when that view is not found.
        View layout = getActivity().findViewById(CommonUtils.getViewId(getActivity(), "gz_gzyx_main_fl_login"));
        if (layout == null) {
            layout = getContentLayout();
        }
        if (layout == null) {
            return null;
        }
        Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap comes from the view's drawing cache, which is switched off again in the
        // finally block.
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        Bitmap screenshot = layout.getDrawingCache();

        // The image goes into a fixed subfolder of the external directory from FileUtils, and the
        // folder is created on first use.
        File folder = FileUtils.getExternalDir(getActivity().getApplicationContext());
        File mediaStorageDir = new File(folder, "示例工作室");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        FileOutputStream stream = null;
        try {
            // Each file is named after the account. FileOutputStream truncates, so registering the
            // same name again overwrites the old image.
            File mediaFile = new File(mediaStorageDir, accountName + ".png");
            if (!mediaFile.exists()) {
                mediaFile.createNewFile();
            }
            stream = new FileOutputStream(mediaFile);
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            Uri fileUri = Uri.fromFile(mediaFile);
            // The media-scanner broadcast makes the new file appear in the gallery.
            Intent mediaScannerIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri);
            getActivity().sendBroadcast(mediaScannerIntent);

            if (listener != null) {
                listener.showToast("账号密码截图已保存至手机相册");
            }

            return mediaFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // The drawing cache is turned off on both success and failure, after the stream is
            // closed.
            layout.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Extends LoginCallback so that a screenshot is taken before the account is saved. It holds
     * the fragment only weakly, so a pending request does not keep a closed screen alive.
     */
    private static class RegisterCallback extends LoginCallback {

        private WeakReference<RegisterFragment> registerRef;

        RegisterCallback(RegisterFragment fragment, JSONArray array, JSONObject object) {
            super(fragment.listener, array, object);
            this.registerRef = new WeakReference<>(fragment);
        }

        @Override
        public void saveAccount(JSONObject info) {
            // The screenshot is skipped if the fragment has already been collected, but the
            // account is still saved through super.
            if (registerRef != null && registerRef.get() != null) {
                registerRef.get().saveScreenshot(loginParams.optString("user_name"));
            }
            super.saveAccount(info);
        }

        @Override
        public void onArray(JSONArray array) {
            super.onArray(array);
        }

        @Override
        public void onFail(String s) {
            super.onFail(s);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The fragment reference is dropped once the request ends, so the callback holds it no
            // longer.
            registerRef = null;
        }

    }

}
