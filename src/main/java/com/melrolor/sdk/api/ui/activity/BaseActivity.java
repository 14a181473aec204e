/*
 * Single window activity that shows one SDK page at a time in its container, choosing the first
 * page from the launch extras and later pages through its FragmentCallback methods. It also runs
 * some flows itself: password auto-login from the newest saved account, third-party login, and the
 * pay method choice followed by an order request to the server. Each flow ends by handing a result
 * to SdkUiManager and, in most cases, finishing the window. A static weak reference to the live
 * instance lets SdkUiManager.login reuse an open window rather than start another.
 */
package com.melrolor.sdk.api.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.net.crypto.AesUtil;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.fragment.AccountFragment;
import com.melrolor.sdk.api.ui.fragment.BindPhoneFragment;
import com.melrolor.sdk.api.ui.fragment.ChangePasswordFragment;
import com.melrolor.sdk.api.ui.fragment.DownloadFragment;
import com.melrolor.sdk.api.ui.fragment.ExitFragment;
import com.melrolor.sdk.api.ui.fragment.FeedbackFragment;
import com.melrolor.sdk.api.ui.fragment.FragmentCallback;
import com.melrolor.sdk.api.ui.fragment.GzhFragment;
import com.melrolor.sdk.api.ui.fragment.LogFragment;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.ui.fragment.LoginFragment;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.ui.fragment.MessageFragment;
import com.melrolor.sdk.api.ui.fragment.RealNameFragment;
import com.melrolor.sdk.api.ui.fragment.RegisterFragment;
import com.melrolor.sdk.api.ui.fragment.ResetPasswordFragment;
import com.melrolor.sdk.api.ui.fragment.SettingFragment;
import com.melrolor.sdk.api.ui.fragment.ShareFragment;
import com.melrolor.sdk.api.ui.fragment.SupportFragment;
import com.melrolor.sdk.api.ui.fragment.TextFragment;
import com.melrolor.sdk.api.ui.fragment.UpdateFragment;
import com.melrolor.sdk.api.ui.fragment.WebFragment;
import com.melrolor.sdk.api.ui.view.LoadingDialog;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.ui.view.MessageInfo;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host of the SDK pages (container gz_gzyx_main_fl_login). The page to show comes with the start
 * Intent (EXTRA_PAGE, optional EXTRA_DATA). Implements FragmentCallback by what each caller wants,
 * and sends login, logout, exit, real-name and pay results to the game through SdkUiManager.
 */
public class BaseActivity extends FragmentActivity implements FragmentCallback {

    /**
     * Extra names shared with SdkUiManager.openPage, which writes them.
     */
    public static final String EXTRA_PAGE = "GZ_PAGE";
    public static final String EXTRA_DATA = "GZ_DATA";

    /**
     * Page names sent as EXTRA_PAGE; auto_login, realname, update and pay are handled directly in
     * onCreate, the rest through showNamedPage.
     */
    public static final String PAGE_LOGIN = "login";
    public static final String PAGE_AUTO_LOGIN = "auto_login";
    public static final String PAGE_REGISTER = "register";
    public static final String PAGE_EXIT = "exit";
    public static final String PAGE_REAL_NAME = "realname";
    public static final String PAGE_PAY = "pay";
    public static final String PAGE_SUPPORT = "support";
    public static final String PAGE_UPDATE = "update";
    public static final String PAGE_MAIN = "main";

    /**
     * Pay method codes that are sent to the server in requestPayOrder and compared there to pick
     * the pay path.
     */
    private static final String PAY_WEIXIN = "WX";
    private static final String PAY_ALIPAY = "ALIPAY";

    /**
     * Last created window; onDestroy clears it only if it still points to this instance, so an
     * older window closing does not forget a newer one.
     */
    private static WeakReference<BaseActivity> current = new WeakReference<>(null);

    /**
     * Amount of the current pay order, read from SdkUiManager's pending order and put into
     * failed-pay results.
     */
    protected String totalFee;

    private LoadingDialog loadingDialog;
    /**
     * Resource id of the page container, looked up by name at runtime; every fragment transaction
     * targets it.
     */
    private int containerId;

    public static BaseActivity getCurrent() {
        return current.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(CommonUtils.getStyleId(this, "gz_style_activity_translucent"));
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        setContentView(CommonUtils.getLayoutId(this, "gz_activity_gzyx"));
        containerId = CommonUtils.getViewId(this, "gz_gzyx_main_fl_login");
        // Only a fresh start opens the first page; on recreation FragmentActivity restores the
        // pages itself, and building them again would stack duplicates.
        if (savedInstanceState == null) {
            String page = getIntent().getStringExtra(EXTRA_PAGE);
            String data = getIntent().getStringExtra(EXTRA_DATA);
            // E.g. PAGE_AUTO_LOGIN with no saved password account falls back to the login page,
            // and a missing or unknown page name also ends on the login page.
            if (PAGE_AUTO_LOGIN.equals(page)) {
                if (!autoLogin()) {
                    openLogin();
                }
            } else if (PAGE_REAL_NAME.equals(page)) {
                showPage(RealNameFragment.newInstance(data, true), true);
            } else if (PAGE_UPDATE.equals(page)) {
                showPage(UpdateFragment.newInstance(data), true);
            } else if (PAGE_PAY.equals(page)) {
                // The pay page is a dialog rather than a fragment; data is the order JSON text.
                startPay(data);
            } else if (!showNamedPage(page, true)) {
                openLogin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog first so it does not outlive its window.
        hideLoading();
        if (current.get() == this) {
            current = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WebFragment starts its file chooser on the Activity (request 100)
        Fragment page = currentPage();
        // Only request 100 is passed to the page in the container; other codes stop at the super
        // call.
        if (requestCode == 100 && page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops a pushed page while there is one; on a root page it acts like the page's close
        // button, which includes the exit result for the exit page.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            closePage(currentPage());
        }
    }

    //------------------------------- pages -------------------------------

    protected Fragment currentPage() {
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    /**
     * Shows a page in the container; a root page replaces the whole stack, any other is pushed.
     */
    protected void showPage(Fragment fragment, boolean root) {
        FragmentManager manager = getSupportFragmentManager();
        // A root page first clears every pushed entry, so back on it closes the window rather than
        // returning to an older page.
        if (root && manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The first page in an empty container is never added to the back stack, since popping it
        // would leave the container empty.
        if (root || currentPage() == null) {
            // commitAllowingStateLoss lets a page switch after the state has been saved without an
            // IllegalStateException, at the cost of that change not being kept.
            manager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
        } else {
            manager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Pages opened by name (start Intent, FragmentCallback.openPage).
     */
    protected boolean showNamedPage(String page, boolean root) {
        // Null and unknown names return false and show nothing, so callers can fall back to
        // another page.
        if (page == null) {
            return false;
        }
        Fragment fragment;
        switch (page) {
            case PAGE_LOGIN: fragment = LoginFragment.newInstance(); break;
            case PAGE_REGISTER: fragment = RegisterFragment.newInstance(); break;
            case PAGE_EXIT: fragment = ExitFragment.newInstance(); break;
            case PAGE_SUPPORT: fragment = SupportFragment.newInstance(); break;
            case PAGE_MAIN: fragment = MainFragment.newInstance(); break;
            case "resetpwd": fragment = ResetPasswordFragment.newInstance(); break;
            case "account": fragment = AccountFragment.newInstance(); break;
            case "changepwd": fragment = ChangePasswordFragment.newInstance(); break;
            case "bindphone": fragment = BindPhoneFragment.newInstance("1"); break;
            case "message": fragment = MessageFragment.newInstance(); break;
            case "feedback": fragment = FeedbackFragment.newInstance(); break;
            case "gzh": fragment = GzhFragment.newInstance(); break;
            case "share": fragment = ShareFragment.newInstance(); break;
            case "download": fragment = DownloadFragment.newInstance(); break;
            case "setting": fragment = SettingFragment.newInstance(); break;
            default: return false;
        }
        showPage(fragment, root);
        return true;
    }

    /**
     * Logs in with the newest saved account (with its password) of this device; false if none.
     */
    private boolean autoLogin() {
        // the saved accounts come latest first
        JSONObject newest = null;
        // Takes the first saved account whose source is "KD" and that still has a stored password;
        // other records are skipped.
        List<JSONObject> accounts = CacheStore.CACHE.getAccounts();
        for (JSONObject account : accounts) {
            if ("KD".equals(account.optString("source")) && !TextUtils.isEmpty(account.optString("user_password"))) {
                newest = account;
                break;
            }
        }
        if (newest == null) {
            return false;
        }
        // The stored password is decrypted here, and loginWithPassword then hashes it again for
        // the request.
        loginWithPassword(newest.optString("user_name"), AesUtil.decrypt(newest.optString("user_password")), true);
        return true;
    }

    private void loginWithPassword(String userName, String password, boolean auto) {
        // loginParams carry the plain name, the password and the auto flag to LoginCallback, while
        // params is the request body.
        JSONObject loginParams = new JSONObject();
        try {
            loginParams.put("user_name", userName);
            loginParams.put("user_password", password);
            loginParams.put("is_aut_login", auto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request body: "ae", the user name, the md5 of the password, then "1" and two empty
        // strings.
        JSONArray params = new JSONArray();
        params.put("ae");
        params.put(userName);
        params.put(CommonUtils.md5(password));
        params.put("1");
        params.put("");
        params.put("");
        // LoginCallback gets both arrays; the logged-in account comes back through loginAccount.
        HttpClient.API.request("https://login.gamesdk.example", new LoginCallback(this, params, loginParams), new JSONArray[]{params});
    }

    //------------------------------- third party login and pay -------------------------------

    @Override
    public void qqLogin(JSONObject data) {
        // Both third-party logins take the same path; the profile's source field tells the server
        // which one it is.
        onThirdPartyLogin(data);
    }

    @Override
    public void weixinLogin(JSONObject data) {
        onThirdPartyLogin(data);
    }

    /**
     * Server login ("af") with a QQ/WeChat profile {openid, access_token|unionid, nickname, sex,
     * province, headimgurl, source}; the reply is the login array of "ae".
     */
    protected void onThirdPartyLogin(final JSONObject result) {
        // The slot order is fixed for the server: action, source, openid, access_token, unionid,
        // nickname, sex, province and headimgurl; absent fields go as empty strings through
        // optString.
        JSONArray params = new JSONArray();
        params.put("af");
        params.put(result.optString("source"));
        params.put(result.optString("openid"));
        params.put(result.optString("access_token"));
        params.put(result.optString("unionid"));
        params.put(result.optString("nickname"));
        params.put(result.optString("sex"));
        params.put(result.optString("province"));
        params.put(result.optString("headimgurl"));
        JSONObject loginParams = new JSONObject();
        try {
            // Third-party logins are never flagged as auto logins.
            loginParams.put("is_aut_login", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.API.request("https://login.gamesdk.example", new LoginCallback(this, params, loginParams) {
            @Override
            public void saveAccount(JSONObject user) {
                loginAccount(user);
                try {
                    // Copies the profile through its text, so the added fields leave the caller's
                    // object unchanged.
                    JSONObject record = new JSONObject(result.toString());
                    record.put("user_id", user.optString("user_id"));
                    record.put("time", CommonUtils.currentDateTime());
                    CacheStore.CACHE.saveAccount(user.optString("user_id"), record.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new JSONArray[]{params});
    }

    /**
     * Hides the loading dialog and shows the message, if any; the window stays open for another
     * try.
     */
    protected void onLoginFailed(String msg) {
        hideLoading();
        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
        }
    }

    /**
     * Pay page of the start Intent (order JSON of SdkUiManager.pay).
     */
    protected void startPay(final String order) {
        // The amount comes from the order object SdkUiManager.pay stored, while the order text
        // passed in comes from that same call.
        JSONObject payOrder = SdkUiManager.getInstance().getPayOrder();
        totalFee = payOrder == null ? null : payOrder.optString("total_fee");
        // Each button sends the same order text with its own pay method code.
        MessageDialog dialog = new MessageDialog(this, new MessageInfo("支付", "请选择支付方式", "微信支付", "支付宝"), new MessageDialog.ButtonListener() {
            @Override
            public void onLeftClick(View view) {
                requestPayOrder(PAY_WEIXIN, order);
            }

            @Override
            public void onRightClick(View view) {
                requestPayOrder(PAY_ALIPAY, order);
            }
        });
        // back on the choice cancels the pay, which the game hears as a failed pay
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onPayFailed("已取消支付");
            }
        });
        dialog.show();
        // Made cancelable after show, so back cancels the choice and reports a failed pay.
        dialog.setCancelable(true);
    }

    /**
     * Makes the pay order on the SDK server: ["as", way, the game's order JSON]. The reply ["", order_id, pay data]
     * gives the WeChat prepay JSON or the Alipay order string; the order id is saved for the pay result.
     */
    private void requestPayOrder(final String way, String order) {
        JSONArray params = new JSONArray();
        params.put("as");
        params.put(way);
        params.put(order);
        // The loading dialog stays up until onFinish hides it.
        showLoading();
        HttpClient.API.request("https://pay.gamesdk.example", new AesCallback<JSONArray>(params) {
            @Override
            public JSONArray parseResult(JSONArray jsonArray) {
                return jsonArray;
            }

            @Override
            public void onSuccess(JSONArray reply) {
                // The order id from slot 1 is saved first, so a later failure in the pay flow can
                // still report it through onPayFailed.
                NetworkConfig.savePayOrderId(reply.optString(1));
                if (PAY_ALIPAY.equals(way)) {
                    alipayPay(reply.optString(2));
                    return;
                }
                try {
                    // The prepay JSON in slot 2 gets the order id added before it is passed on;
                    // text that is not a JSON object fails the pay with the raw text in the
                    // message.
                    weixinPay(new JSONObject(reply.optString(2)).put("order_id", reply.optString(1)).toString());
                } catch (JSONException e) {
                    onPayFailed("微信支付参数有误" + reply.optString(2));
                }
            }

            @Override
            public void onArray(JSONArray reply) {
                // The text in slot 1 of this reply, or the status text in onFail, becomes the
                // failure message.
                onPayFailed(reply.optString(1));
            }

            @Override
            public void onFail(String status) {
                onPayFailed(status);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        }, new JSONArray[]{params});
    }

    /**
     * Refreshes totalFee from the pending order, as alipayPay does.
     */
    public void weixinPay(String data) {
        JSONObject order = SdkUiManager.getInstance().getPayOrder();
        totalFee = order == null ? null : order.optString("total_fee");
    }

    public void alipayPay(String data) {
        JSONObject order = SdkUiManager.getInstance().getPayOrder();
        totalFee = order == null ? null : order.optString("total_fee");
    }

    /**
     * Text that does not parse is sent as an empty object, so the game always gets a JSONObject,
     * and the window closes after every pay result.
     */
    protected void onPayResult(int code, String json) {
        JSONObject data = new JSONObject();
        try {
            data = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkUiManager.getInstance().onPayResult(code, data);
        finish();
    }

    /**
     * A failed or cancelled pay: the message, then the result -1 to the game.
     */
    protected void onPayFailed(String msg) {
        // JSONObject.put with a null value removes the key, so a missing amount or order id is
        // simply absent from the result.
        showToast(msg);
        JSONObject result = new JSONObject();
        try {
            result.put("total_fee", totalFee);
            result.put("order_id", NetworkConfig.getPayOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onPayResult(-1, result.toString());
    }

    //------------------------------- FragmentCallback -------------------------------

    @Override
    public void showToast(String msg) {
        // Empty or null messages are ignored; the application context lets a toast outlive the
        // window.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToastRes(int strId) {
        // Id 0 is treated as no resource, since getString(0) would throw.
        if (strId != 0) {
            showToast(getString(strId));
        }
    }

    @Override
    public void showLoading() {
        // No dialog is shown on a closing window; the dialog is created once and reused.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showDialog(String msg) {
        new MessageDialog(this, new MessageInfo("温馨提示", msg, "确定", null), null).show();
    }

    @Override
    public void openTextPage(String title, String body) {
        showPage(TextFragment.newInstance(title, body), false);
    }

    @Override
    public void openWebPage(String title, String url, boolean hideBack, boolean hideClose) {
        showPage(WebFragment.newInstance(title, url, hideBack, hideClose), false);
    }

    @Override
    public void showImage(String imageUrl) {
        // An image is shown on the text page, with a single img tag as the body.
        showPage(TextFragment.newInstance("", "<img src=\"" + imageUrl + "\"/>"), false);
    }

    @Override
    public void openBindPhone(String tag) {
        // The bind page becomes the root only when no page is shown yet; otherwise it is pushed,
        // so back returns to the page that opened it.
        showPage(BindPhoneFragment.newInstance(tag), currentPage() == null);
    }

    @Override
    public void confirmExit(int code) {
        // exit button of the exit page
        SdkUiManager.getInstance().onExitResult(0);
        finish();
    }

    @Override
    public void sendRealNameResult(String json) {
        // real-name result {res_code, age}
        JSONObject data = new JSONObject();
        // Text that does not parse becomes an empty object, so SdkUiManager reads an empty age.
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkUiManager.getInstance().onRealNameResult(data);
        finish();
    }

    @Override
    public void openLogPage(String url) {
        showPage(LogFragment.newInstance(url), false);
    }

    @Override
    public void openPage(String fragmentTag) {
        // Named pages opened from inside the window are pushed rather than made roots, so back
        // returns to the page that opened them; unknown names are only logged.
        if (!showNamedPage(fragmentTag, false)) {
            LogUtils.logDebug("unknown page " + fragmentTag);
        }
    }

    @Override
    public void setUnreadCount(int unreadCount) {
        SdkUiManager.getInstance().setUnreadCount(unreadCount);
        // Updates the float ball's count and the badge of every attached MainFragment, whether or
        // not it is the visible page.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment && fragment.isAdded()) {
                ((MainFragment) fragment).setBadgeCount(unreadCount);
            }
        }
    }

    @Override
    public void openItemPage(MenuItem item) {
        // Menu action codes: 0 messages, 1 support, 2 gzh, 3 the item's own web link, 4 real name
        // with "1", 5 settings; any other code does nothing.
        switch (item.getAction()) {
            case 0: showPage(MessageFragment.newInstance(), false); break;
            case 1: showPage(SupportFragment.newInstance(), false); break;
            case 2: showPage(GzhFragment.newInstance(), false); break;
            case 3: showPage(WebFragment.newInstance(item.getTitle(), item.getWebUrl(), false, false), false); break;
            case 4: showPage(RealNameFragment.newInstance("1", false), false); break;
            case 5: showPage(SettingFragment.newInstance(), false); break;
            default: break;
        }
    }

    /**
     * Closes the page's window (the close button of the pages, exit cancel, update "later").
     */
    @Override
    public void closePage(Fragment f) {
        // Closing the exit page counts as cancelling the exit, so -1 is reported before the window
        // closes.
        if (f instanceof ExitFragment) {
            SdkUiManager.getInstance().onExitResult(-1);
        }
        // An update page pushed above another page only pops back to that page; shown as the root,
        // it closes the window.
        if (f instanceof UpdateFragment && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        finish();
    }

    @Override
    public void backPage(Fragment f) {
        // Pops one page if any is pushed; otherwise it behaves like closing the given page.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            closePage(f);
        }
    }

    @Override
    public void finishPage() {
        // Acts on whichever page is in the container, not on the caller.
        backPage(currentPage());
    }

    @Override
    public void finishAll() {
        finish();
    }

    @Override
    public void goBack() {
        // Goes through onBackPressed, so on a root page it ends in closePage.
        onBackPressed();
    }

    @Override
    public void openFeedback() {
        showPage(FeedbackFragment.newInstance(), false);
    }

    @Override
    public void openRegister() {
        // Register and reset-password replace the whole stack, so back from them closes the window
        // rather than returning to login.
        showPage(RegisterFragment.newInstance(), true);
    }

    @Override
    public void openResetPassword() {
        showPage(ResetPasswordFragment.newInstance(), true);
    }

    @Override
    public void openDownloads() {
        showPage(DownloadFragment.newInstance(), false);
    }

    @Override
    public void logout() {
        // Tells the game first, then shows the login page as the new root unless the window is
        // already closing.
        SdkUiManager.getInstance().onLogout();
        if (!isFinishing()) {
            openLogin();
        }
    }

    @Override
    public void openLogin() {
        showPage(LoginFragment.newInstance(), true);
    }

    @Override
    public void showCustomerService() {
        showPage(SupportFragment.newInstance(), false);
    }

    @Override
    public void openShare() {
        showPage(ShareFragment.newInstance(), false);
    }

    @Override
    public void saveToken(String token) {
        CacheStore.CACHE.putString("key_login_token", token);
    }

    /**
     * Shares the "ay" reply (1 title, 2 text, 3 link) by grid position: 0 WeChat, 1 QQ, 2 copy
     * the link, 3 the system share sheet.
     */
    @Override
    public void share(JSONArray shareData, int position) {
        if (shareData == null) {
            return;
        }
        // E.g. slots 1 to 3 of "Game", "Come play" and "L" give "Game Come play L"; an empty
        // middle part leaves a double space, since trim cuts only the ends.
        String link = shareData.optString(3);
        String text = (shareData.optString(1) + " " + shareData.optString(2) + " " + link).trim();
        if (position == 2) {
            CommonUtils.copyToClipboard(getApplicationContext(), link);
            showToast("已复制分享链接");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Positions 0 and 1 send straight to the app with that package; any other position except
        // 2 opens the system chooser.
        if (position == 0) {
            intent.setPackage("com.tencent.mm");
        } else if (position == 1) {
            intent.setPackage("com.tencent.mobileqq");
        } else {
            intent = Intent.createChooser(intent, "分享");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(position == 0 ? "未安装微信" : (position == 1 ? "未安装QQ" : "无法分享"));
        }
    }

    @Override
    public void openExternalUrl(String url) {
        openExternalUrl(url, true);
    }

    @Override
    public boolean openExternalUrl(String url, boolean showToast) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The viewer starts in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            if (showToast) {
                showToast("无法打开");
            }
            return false;
        }
    }

    @Override
    public void openWebPage(String url, boolean isLogin) {
        // Empty or null URLs are ignored.
        if (!TextUtils.isEmpty(url)) {
            showPage(WebFragment.newInstance("", url, false, false), false);
        }
    }

    /**
     * Login result of LoginCallback; a saved record of another source (no verifysign) logs in
     * again with its own data.
     */
    @Override
    public void loginAccount(JSONObject account) {
        if (account == null) {
            return;
        }
        // With both name and password present the password path is taken; otherwise the record
        // goes to onThirdPartyLogin as a profile.
        if (!account.has("verifysign")) {
            if (!TextUtils.isEmpty(account.optString("user_name")) && !TextUtils.isEmpty(account.optString("user_password"))) {
                loginWithPassword(account.optString("user_name"), account.optString("user_password"), false);
            } else {
                onThirdPartyLogin(account);
            }
            return;
        }
        hideLoading();
        // The game hears of the login before any follow-up page, and the window then stays open
        // only for a required step.
        SdkUiManager.getInstance().onLoginSuccess(account);
        // E.g. idcard_status "0" with idcard_force_verify "1" opens the forced real-name page;
        // otherwise phone_status "2" opens phone binding with tag "2"; any other record closes the
        // window.
        if (!"1".equals(account.optString("idcard_status")) && "1".equals(account.optString("idcard_force_verify"))) {
            showPage(RealNameFragment.newInstance("1", true), true);
        } else if ("2".equals(account.optString("phone_status"))) {
            showPage(BindPhoneFragment.newInstance("2"), true);
        } else {
            finish();
        }
    }

    @Override
    public void reportEvent(String event) {
        // Events are only logged in this class.
        LogUtils.logDebug("report event " + event);
    }
}
