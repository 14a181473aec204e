/*
 * Provides the account login screen. The user types a name and password, or picks a saved account
 * from a drop-down list. The login button sends a request whose response LoginCallback handles.
 * Depending on its source field, a saved account fills the fields, starts QQ or WeChat login, or
 * goes straight to the listener. The QQ and WeChat buttons appear only when a matching app id is
 * configured, and the drop-down arrow icon tracks whether the popup is open.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.net.crypto.AesUtil;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.adapter.AccountEditAdapter;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceUtils;

/**
 * 登录页面
 */
public class LoginFragment extends LogoTitleFragment implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView forgotPasswordLink;
    private TextView registerLink;
    private Button loginButton;
    private ImageView qqLoginButton;// qq登录
    private ImageView wxLoginButton;// 微信登录
    private ImageView accountDropdown;// 账号选择列表
    /**
     * Created in initData only when saved accounts exist; otherwise the drop-down icon that opens
     * it is hidden.
     */
    private ListPopupWindow accountPopup;// 账号弹窗
    private AccountEditAdapter accountAdapter;// 适配器

    @Override
    protected View createContentView() {
        View rootView = inflateLayout("gz_fragment_login");
        // 初始化控件
        usernameInput = rootView.findViewById(getIdRes("gz_login_et_user"));
        passwordInput = rootView.findViewById(getIdRes("gz_login_et_pwd"));
        forgotPasswordLink = rootView.findViewById(getIdRes("gz_login_tv_zhaohui"));
        registerLink = rootView.findViewById(getIdRes("gz_login_tv_register"));
        loginButton = rootView.findViewById(getIdRes("gz_login_btn_login"));
        qqLoginButton = rootView.findViewById(getIdRes("gz_login_iv_qq"));
        wxLoginButton = rootView.findViewById(getIdRes("gz_login_iv_wx"));
        accountDropdown = rootView.findViewById(getIdRes("gz_login_iv_popwindow"));
        // 添加点击事件
        forgotPasswordLink.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);
        accountDropdown.setOnClickListener(this);

        // 判断是否显示QQ 和微信登录
        String qqId = NetworkConfig.getQqAppId();
        // An empty id or the value "-1" hides the button. For example, a QQ id of "-1" sets it to
        // GONE, while any other non-empty id shows it.
        if (TextUtils.isEmpty(qqId) || "-1".equals(qqId)) {
            qqLoginButton.setVisibility(View.GONE);
        } else {
            qqLoginButton.setVisibility(View.VISIBLE);
        }
        // 判断微信登录
        String wxId = NetworkConfig.getWeixinAppId();
        if (TextUtils.isEmpty(wxId) || "-1".equals(wxId)) {
            wxLoginButton.setVisibility(View.GONE);
        } else {
            wxLoginButton.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    protected void onContentClick(int vid) {
        // Clicks are ignored while no listener is attached, since every branch below calls it.
        if (listener == null) {
            return;
        }
        if (vid == getIdRes("gz_login_tv_zhaohui")) {// 跳转到忘记密码
            listener.openResetPassword();
        } else if (vid == getIdRes("gz_login_btn_login")) {// 登录按钮
            // 检查是不是快速的点击
            if (CommonUtils.isFastClick()) {
                return;
            }
            // Both fields are trimmed, so input made only of spaces counts as empty and stops with
            // a hint toast.
            String userName = usernameInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(userName)) {
                listener.showToast(getString(getStringRes("gz_login_hint_user")));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                listener.showToast(getString(getStringRes("gz_login_hint_pwd")));
                return;
            }
            // 缓存用户信息
            JSONObject loginParams = new JSONObject();
            // loginParams keeps the plain password for LoginCallback, which encrypts it before
            // caching. Setting is_aut_login to false makes request errors show as toasts rather
            // than reopening the login window.
            try {
                loginParams.put("user_name", userName);
                loginParams.put("user_password", password);
                loginParams.put("is_aut_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            /*
             *  请求登录
             */
            JSONArray params = new JSONArray();
            // The request array sends the name and an MD5 hash of the password, not the password
            // itself, followed by fixed values. The same array is also given to the callback as
            // its AES data.
            params.put("ae");
            params.put(userName);
            params.put(CommonUtils.md5(password));
            params.put("1");
            params.put("");
            params.put("");
            HttpClient.API.request("https://login.gamesdk.example", new LoginCallback(listener, params, loginParams), new JSONArray[]{params});

        } else if (vid == getIdRes("gz_login_tv_register")) {// 去注册界面
            listener.openRegister();
        } else if (vid == getIdRes("gz_login_iv_qq")) { // QQ登录
            // Passing null starts a fresh QQ login, whereas onItemClick passes a saved QQ record.
            listener.qqLogin(null);
        } else if (vid == getIdRes("gz_login_iv_wx")) { // 微信登录
            listener.weixinLogin(null);
        } else if (vid == getIdRes("gz_login_iv_popwindow")) { // 切换账号
            // Toggles the popup and flips the arrow icon to match. The list view is looked up only
            // after show because ListPopupWindow creates it when shown, hence the null check.
            if (accountPopup.isShowing()) {
                accountPopup.dismiss();
                accountDropdown.setImageResource(getDrawableRes("gz_ic_list_bottom"));
            } else {
                accountPopup.show();
                ListView listView = accountPopup.getListView();
                if (listView != null) {
                    listView.setVerticalScrollBarEnabled(false);
                }
                accountDropdown.setImageResource(getDrawableRes("gz_ic_list_top"));
            }
        }
    }

    /**
     * 填充保存的账号
     *
     * @param data
     */
    private void fillSavedAccount(ArrayList<JSONObject> data) {
        // Fills the fields from the first record whose source is "KD" and decrypts its stored
        // password. Records from other sources are skipped, and at most one record is used, so the
        // order of the cached list decides which one.
        for (JSONObject obj : data) {
            String type = obj.optString("source");
            if (!TextUtils.isEmpty(type) && type.equals("KD")) {
                try {
                    usernameInput.setText(obj.getString("user_name"));
                    passwordInput.setText(AesUtil.decrypt(obj.getString("user_password")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    protected void initData() {
        // 填充数据
        ArrayList<JSONObject> data = CacheStore.CACHE.getAccounts();
        // With no saved accounts, the popup is never built and the drop-down icon is hidden, so
        // the popup branch in onContentClick cannot be reached.
        if (data.size() > 0) {
            fillSavedAccount(data);
            // 判断是否大于10，是则隐藏
            if (data.size() > 10) {
                registerLink.setVisibility(View.GONE);
            }
            accountDropdown.setVisibility(View.VISIBLE);
            accountAdapter = new AccountEditAdapter(data, getActivity());
            // The popup is anchored under the user name field, 2 dp below it, and styled from
            // named resources. It is modal, so touches outside it dismiss it.
            accountPopup = new ListPopupWindow(getActivity(), null,
                    CommonUtils.getStyleId(getActivity(), "gz_style_list_popstyle"));
            accountPopup.setWidth(ListPopupWindow.WRAP_CONTENT);
            accountPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
            accountPopup.setAdapter(accountAdapter);
            accountPopup.setModal(true);
            accountPopup.setAnchorView(usernameInput);

            accountPopup.setVerticalOffset(DeviceUtils.dipToPx(getResources(), 2));
            accountPopup.setListSelector(getResources().getDrawable(getDrawableRes("gz_de_list_item_pop")));
            accountPopup.setBackgroundDrawable(getResources().getDrawable(getDrawableRes("gz_bg_radius_white")));
            accountPopup.setOnItemClickListener(this);
            accountPopup.setOnDismissListener(this);
        } else {
            accountDropdown.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing first also resets the arrow icon through onDismiss.
        accountPopup.dismiss();
        JSONObject data = (JSONObject) accountAdapter.getItem(position);
        String sourceType = data.optString("source");
        // 如果是qq登入
        if (!CommonUtils.isInvalidString(sourceType) && sourceType.equals("QQ")) {
            listener.qqLogin(data);
        }
        // 登入微信登入
        else if (!CommonUtils.isInvalidString(sourceType) && sourceType.equals("WX")) {
            listener.weixinLogin(data);
        }
        // 如果是快登记录
        else if (!CommonUtils.isInvalidString(sourceType) && sourceType.equals("KD")) {
            // A "KD" record only fills the fields and sends nothing, so the user still has to
            // press login. An empty stored password clears the password field instead of being
            // decrypted.
            usernameInput.setText(data.optString("user_name"));
            if (!TextUtils.isEmpty(data.optString("user_password"))) {
                passwordInput.setText(AesUtil.decrypt(data.optString("user_password")));
            } else {
                passwordInput.setText("");
            }
        }
        // 其它
        else {
            // 去除不需要保存的
            data.remove("user_id");
            // For records of any other source, or with no source, user_id and time are removed and
            // the rest goes straight to the listener as login data.
            data.remove("time");
            listener.loginAccount(data);
        }
    }


    /**
     * ListPopupWindow关闭的时候执行
     */
    @Override
    public void onDismiss() {
        // Runs on every dismissal, including outside touches and item picks, so the arrow points
        // down again however the popup closed.
        accountDropdown.setImageResource(getDrawableRes("gz_ic_list_bottom"));
    }
}
