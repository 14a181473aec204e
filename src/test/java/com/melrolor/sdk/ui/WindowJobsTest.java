/*
 * Drives the SDK window end to end under Robolectric, from the demo game through SdkUiManager to a
 * GZYXActivity built from the intent the game started. Each test creates accounts directly in a
 * StubServer shared through TestSupport, then types into and taps views found by their resource
 * names. It checks the outcome through toasts, the window finishing, or changes to the server's
 * records and verification codes. The work finishes asynchronously, so checks go through
 * TestSupport.waitFor. start must run before each test so that no earlier window remains, the
 * account cache is empty and the manager's logout flag is reset.
 */
package com.melrolor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.demo.MainActivity;
import com.melrolor.sdk.api.listener.SdkListener;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.api.ui.floatview.FloatLayout;
import com.melrolor.sdk.api.ui.fragment.LoginFragment;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SDK window from the demo game through SdkUiManager and GZYXActivity. */
@RunWith(RobolectricTestRunner.class)
public class WindowJobsTest {

    /**
     * The same server instance serves every test, so account names and phones get nanoTime
     * suffixes to keep them unique.
     */
    private final StubServer server = TestSupport.server();
    private MainActivity game;
    private GZYXActivity window;
    /**
     * A one-element array lets the proxy lambda in spyOnChannel store the result; it stays null
     * until onProgress is called.
     */
    private final JSONObject[] realName = new JSONObject[1];

    @Before
    public void start() {
        // Closes any window left by a previous test so that openWindow only sees intents from this
        // test.
        TestSupport.finishWindow();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        // Empties the saved accounts so that tests reading getAccounts().get(0) see only the
        // account they just logged in.
        CacheStore.CACHE.clear();
        // The manager is a singleton that outlives each test, so its private loggedOut flag is
        // reset by reflection.
        ReflectionHelpers.setField(SdkUiManager.getInstance(), "loggedOut", false);
    }

    /** Records the real-name result the window sends to the game's channel. */
    private void spyOnChannel() {
        // Keeps the current listener so that every call still reaches it once the proxy replaces
        // it.
        final SdkListener channel = SdkUiManager.getInstance().getListener();
        // The dynamic proxy implements SdkListener and captures the second argument of onProgress
        // as the real-name result.
        SdkUiManager.getInstance().attach(game, (SdkListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{SdkListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onProgress")) {
                        realName[0] = (JSONObject) a[1];
                    }
                    // Forwarding every call keeps the game's own handling intact, including the
                    // login toasts that other steps wait for.
                    return m.invoke(channel, a);
                }));
    }

    private void openWindow() {
        // Robolectric only records started activities, so the window is built from that intent
        // here; getNextStartedActivity also consumes the intent, so each call needs a fresh start.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GZYXActivity.class.getName(), intent.getComponent().getClassName());
        window = Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> true);
    }

    private void openPage(String page) {
        SdkUiManager.getInstance().openPage(game, page, null);
        openWindow();
    }

    /**
     * Resolves the id by resource name through CommonUtils.getViewId and fails, naming the id, if
     * the current page lacks that view.
     */
    private <T extends View> T view(String id) {
        T v = window.findViewById(CommonUtils.getViewId(window, id));
        assertNotNull(id, v);
        return v;
    }

    private void type(String id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void tap(String id) {
        TestSupport.tap(view(id));
        TestSupport.waitFor(() -> true);
    }

    private void toast(String text) {
        TestSupport.waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Gives an 11-digit number starting with 13: a remainder of 234567890 plus 100000000 is
     * 334567890, so the result is 13334567890.
     */
    private static String phone() {
        return "13" + String.valueOf(100000000L + (System.nanoTime() % 900000000L));
    }

    private JSONObject account(String name, String password, String phone) throws Exception {
        // Stores the md5 of the password, as the server compares; user_id is 300000 plus the
        // current account count, so 300004 when four accounts exist.
        JSONObject acc = new JSONObject().put("user_name", name).put("user_password", CommonUtils.md5(password))
                .put("user_id", String.valueOf(300000 + server.accounts.size())).put("source", "KD").put("phone", phone)
                .put("idcard_status", "0").put("idcard_age", "0").put("unionid", "");
        // Keyed by user name; tests later remove or look up accounts by that key, and the server
        // changes this same object in place.
        server.accounts.put(name, acc);
        return acc;
    }

    /** Logs in on the login page; the game shows the user id and the window closes. */
    private void loginByPassword(JSONObject acc, String password) {
        openPage(BaseActivity.PAGE_LOGIN);
        type("gz_login_et_user", acc.optString("user_name"));
        type("gz_login_et_pwd", password);
        tap("gz_login_btn_login");
        // The game shows the user id as a toast, which is how the test confirms that the game
        // received the login.
        toast(acc.optString("user_id"));
        TestSupport.waitFor(window::isFinishing);
        // the user info of this user is fetched after login (NetworkConfig reads it)
        TestSupport.waitFor(() -> acc.optString("user_id").equals(NetworkConfig.getUserInfo().getUserId()));
    }

    @Test
    public void loginFromTheGameByPassword() throws Exception {
        JSONObject acc = account("u1user" + System.nanoTime(), "secret1", "");
        // Drops intents started during setup so that openWindow reads the one started by the
        // game's 登录 button.
        shadowOf(game).clearNextStartedActivities();
        TestSupport.click(game.getWindow().getDecorView(), "登录");
        openWindow();
        // The login page sits in the gz_gzyx_main_fl_login container, which later tests also
        // inspect for MainFragment or LoginFragment.
        assertTrue(window.getSupportFragmentManager().findFragmentById(CommonUtils.getViewId(window, "gz_gzyx_main_fl_login")) instanceof LoginFragment);
        type("gz_login_et_user", acc.optString("user_name"));
        tap("gz_login_btn_login");
        // A missing password and then a wrong one must each be rejected with its own toast before
        // the right password logs in.
        toast("请输入密码");
        type("gz_login_et_pwd", "wrong12");
        tap("gz_login_btn_login");
        toast("密码错误");
        type("gz_login_et_pwd", "secret1");
        tap("gz_login_btn_login");
        toast(acc.optString("user_id"));
        assertEquals(acc.optString("user_id"), TYSDK.API.getUserID());
        assertTrue(window.isFinishing());
        // The cached account keeps the source "KD" set in account().
        assertEquals("KD", CacheStore.CACHE.getAccounts().get(0).optString("source"));
    }

    @Test
    public void savedAccountFillsPickAndAutoLogin() throws Exception {
        JSONObject acc = account("u2user" + System.nanoTime(), "secret2", "");
        loginByPassword(acc, "secret2");
        // Reads the gzsdk_accounts preferences as text to show that the name was saved and the
        // plain password was not.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("gzsdk_accounts", 0).getAll().toString();
        assertTrue(saved.contains(acc.optString("user_name")) && !saved.contains("secret2"));
        openPage(BaseActivity.PAGE_LOGIN);
        assertEquals(acc.optString("user_name"), ((TextView) view("gz_login_et_user")).getText().toString());
        // Clears the name so that the popup pick has to fill the form again.
        type("gz_login_et_user", "");
        tap("gz_login_iv_popwindow");
        LoginFragment page = (LoginFragment) window.getSupportFragmentManager().getFragments().get(0);
        // The popup is a private field read by reflection; picking item 0 fills the password field
        // from the saved record.
        ListPopupWindow popup = ReflectionHelpers.getField(page, "accountPopup");
        assertTrue(popup.isShowing());
        popup.performItemClick(0);
        assertEquals("secret2", ((TextView) view("gz_login_et_pwd")).getText().toString());
        // the game's login opens the window on the saved account and logs in without a tap
        window.finish();
        // Clears old intents and toasts so that the waits below match only the automatic login
        // started by TYSDK.API.login.
        shadowOf(game).clearNextStartedActivities();
        ShadowToast.reset();
        TYSDK.API.login(game);
        openWindow();
        toast(acc.optString("user_id"));
        TestSupport.waitFor(() -> window.isFinishing());
    }

    @Test
    public void savedQqRecordLogsInOnTheServer() throws Exception {
        openPage(BaseActivity.PAGE_LOGIN);
        String openid = "qq" + System.nanoTime();
        // Calls qqLogin directly with a QQ record; the server creates the account keyed by openid,
        // which the next line waits for.
        window.qqLogin(new JSONObject().put("source", "QQ").put("openid", openid).put("access_token", "t").put("nickname", "小明"));
        TestSupport.waitFor(() -> server.accounts.get(openid) != null);
        toast(server.accounts.get(openid).optString("user_id"));
        assertEquals("QQ", CacheStore.CACHE.getAccounts().get(0).optString("source"));
        // The nickname from the QQ record is kept in the saved account.
        assertEquals("小明", CacheStore.CACHE.getAccounts().get(0).optString("nickname"));
    }

    @Test
    public void registerNeedsAgreementAndLongPassword() {
        openPage(BaseActivity.PAGE_LOGIN);
        tap("gz_login_tv_register");
        String name = "u3user" + System.nanoTime();
        type("gz_register_et_user", name);
        type("gz_register_et_pwd", "12345");
        tap("gz_register_btn_login");
        // With a 5-character password and the box unchecked, the agreement toast comes first; only
        // after checking the box is the length rejected.
        toast("请先阅读并同意用户协议");
        ((CheckBox) view("gz_register_cb_ty")).setChecked(true);
        tap("gz_register_btn_login");
        toast("密码长度不能少于6位");
        // Neither rejected attempt may create an account.
        assertNull(server.accounts.get(name));
        // Six characters is accepted.
        type("gz_register_et_pwd", "123456");
        tap("gz_register_btn_login");
        TestSupport.waitFor(() -> server.accounts.get(name) != null);
        toast(server.accounts.get(name).optString("user_id"));
        assertTrue(window.isFinishing());
    }

    @Test
    public void phoneRegisterWithCode() {
        openPage(BaseActivity.PAGE_REGISTER);
        String phone = phone();
        ((CheckBox) view("gz_register_cb_ty")).setChecked(true);
        tap("gz_register_tv_register");
        type("gz_register_et_user", phone);
        tap("gz_register_tv_hqyzm");
        TestSupport.waitFor(() -> server.codes.get(phone) != null);
        // The code button stays disabled once a code has been sent.
        assertFalse(view("gz_register_tv_hqyzm").isEnabled());
        type("gz_register_et_pwd", "phone123");
        // The code is read from the stub server, which records each code sent, keyed by phone.
        type("gz_register_et_yzm", server.codes.get(phone));
        tap("gz_register_btn_login");
        TestSupport.waitFor(() -> server.accounts.get(phone) != null);
        assertEquals(phone, server.accounts.get(phone).optString("phone"));
        toast(server.accounts.get(phone).optString("user_id"));
    }

    @Test
    public void resetPasswordChangesItAndLogsIn() throws Exception {
        String phone = phone();
        JSONObject acc = account("u5user" + System.nanoTime(), "oldpass", phone);
        openPage(BaseActivity.PAGE_LOGIN);
        // Opens the password recovery page, which finds the account by its phone.
        tap("gz_login_tv_zhaohui");
        type("gz_fragment_et_user", phone);
        tap("gz_fragment_tv_hqyzm");
        TestSupport.waitFor(() -> server.codes.get(phone) != null);
        type("gz_fragment_et_pwd", "newpass");
        type("gz_fragment_et_yzm", server.codes.get(phone));
        tap("gz_fragment_btn_login");
        toast(acc.optString("user_id"));
        // acc is the server's own record, so the new md5 shows up on it directly.
        assertEquals(CommonUtils.md5("newpass"), acc.optString("user_password"));
    }

    @Test
    public void bindPhoneBindsOnTheServer() throws Exception {
        JSONObject acc = account("u6user" + System.nanoTime(), "secret6", "");
        loginByPassword(acc, "secret6");
        openPage("bindphone");
        String phone = phone();
        type("gz_bind_et_phone", phone);
        tap("gz_bind_txt_yzm");
        TestSupport.waitFor(() -> server.codes.get(phone) != null);
        type("gz_bind_et_yzm", server.codes.get(phone));
        tap("gz_bind_btn_bind");
        toast("手机号绑定成功");
        // The bind updates the phone on the same server record.
        assertEquals(phone, acc.optString("phone"));
    }

    @Test
    public void bindPhoneWithAnExpiredLoginHidesTheLoading() throws Exception {
        JSONObject acc = account("u6gone" + System.nanoTime(), "secret6", "");
        loginByPassword(acc, "secret6");
        openPage("bindphone");
        // Removing the account from the server makes the bind request fail as an expired login;
        // the test then checks that the loading dialog is no longer showing.
        server.accounts.remove(acc.optString("user_name"));
        type("gz_bind_et_phone", phone());
        type("gz_bind_et_yzm", "123456");
        tap("gz_bind_btn_bind");
        toast("登录状态已过期，请重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changePasswordChangesItAndLogsOut() throws Exception {
        JSONObject acc = account("u7user" + System.nanoTime(), "secret7", "");
        loginByPassword(acc, "secret7");
        openPage("changepwd");
        type("gz_bind_et_old_pwd", "secret7");
        type("gz_bind_et_new_pwd", "changed7");
        type("gz_bind_et_new_pwd2", "changed7");
        tap("gz_bind_btn_bind");
        toast("密码修改成功，请重新登录");
        assertEquals(CommonUtils.md5("changed7"), acc.optString("user_password"));
        // A successful change clears the user id, and the window switches back to the login page.
        assertNull(TYSDK.API.getUserID());
        TestSupport.waitFor(() -> window.getSupportFragmentManager().findFragmentById(
                CommonUtils.getViewId(window, "gz_gzyx_main_fl_login")) instanceof LoginFragment);
    }

    @Test
    public void realNameSendsAgeToTheGame() throws Exception {
        JSONObject acc = account("u8user" + System.nanoTime(), "secret8", "");
        loginByPassword(acc, "secret8");
        // Installed after login and before the click so that the onProgress call made by the
        // real-name page is captured.
        spyOnChannel();
        TestSupport.click(game.getWindow().getDecorView(), "实名认证");
        openWindow();
        tap("gz_realname_btn_tjrz");
        // Submitting with empty fields is rejected first.
        toast("身份信息不能为空");
        type("gz_realname_et_realname", "张三");
        type("gz_realname_et_realnum", "11010120000101123X");
        tap("gz_realname_btn_tjrz");
        TestSupport.waitFor(() -> realName[0] != null);
        // The age arrives as a string inside the JSONObject passed to onProgress.
        int age = Integer.parseInt(realName[0].optString("age"));
        assertTrue(String.valueOf(age), age >= 20);
        // The server record's idcard_status changes from "0" to "1".
        assertEquals("1", acc.optString("idcard_status"));
        assertTrue(window.isFinishing());
    }

    @Test
    public void exitPageCancelContinuesAndExitFinishes() {
        // Back in the game opens the exit page; cancel must close only the window, while exit
        // finishes the game.
        game.onBackPressed();
        openWindow();
        tap("gz_exit_btn_cancel");
        assertTrue(window.isFinishing());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        openWindow();
        tap("gz_exit_btn_exit");
        TestSupport.waitFor(game::isFinishing);
    }

    @Test
    public void floatBallOpensUserCentreAndSwitchHidesIt() throws Exception {
        JSONObject acc = account("u9user" + System.nanoTime(), "secret9", "");
        loginByPassword(acc, "secret9");
        FloatLayout ball = SdkUiManager.getInstance().getFloatLayout();
        assertNotNull(ball);
        // After login the ball is attached to the game's content view.
        assertEquals(game.findViewById(android.R.id.content), ball.getParent());
        assertEquals(View.VISIBLE, ball.getVisibility());
        ball.performClick();
        openWindow();
        TestSupport.waitFor(() -> window.getSupportFragmentManager().findFragmentById(
                CommonUtils.getViewId(window, "gz_gzyx_main_fl_login")) instanceof MainFragment);
        // An unread count set on the window appears on the ball's badge.
        window.setUnreadCount(3);
        assertEquals(3, ball.getBadge().getBadgeCount());
        window.finish();
        // onPause hides the ball and onResume shows it again.
        TYSDK.API.onPause(game);
        assertEquals(View.GONE, ball.getVisibility());
        TYSDK.API.onResume(game);
        assertEquals(View.VISIBLE, ball.getVisibility());
        // switching logs out, hides the ball and opens the login page again
        TestSupport.click(game.getWindow().getDecorView(), "切换账号");
        assertNull(TYSDK.API.getUserID());
        assertEquals(View.GONE, ball.getVisibility());
        // The next started intent is a window opened on the login page, named through EXTRA_PAGE.
        assertEquals(BaseActivity.PAGE_LOGIN, shadowOf(game).getNextStartedActivity().getStringExtra(BaseActivity.EXTRA_PAGE));
    }

    @Test
    public void updateOfferOpensUpdatePage() throws Exception {
        // With force_update "0", the update page has a cancel button that only closes the window.
        SdkUiManager.getInstance().showUpdate(new JSONObject().put("force_update", "0").put("version", "2.0.0")
                .put("download_url", "https://app.sdk.example/game.apk").put("update_content", "修复问题"));
        openWindow();
        assertEquals("修复问题", ((TextView) view("gz_update_tv_content")).getText().toString());
        tap("gz_update_btn_cancel");
        assertTrue(window.isFinishing());
    }
}
