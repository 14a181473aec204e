/*
 * Drives the SDK's third-party plug-ins end to end under Robolectric: WeChat login and pay, QQ
 * login, Alipay pay, the OAID value and each ad network's reports. Each test calls start() to open
 * the demo activity and init TYSDK with the Game callback, which records the loginNotify and
 * payNotify payloads that the assertions wait on. window(), payWith() and choose() drive the SDK
 * window and its pay dialog. installWeChat() and answer() imitate the WeChat app on both sides of
 * the exchange. Requests reach the test's StubServer as JSONArrays whose element 0 names the call,
 * and the asserts read later positions. reset() clears the reflected settings and the WeChat and
 * QQ singletons so one test's setup does not leak into the next.
 */
package com.melrolor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;

import com.alipay.sdk.app.PayTask;
import com.melrolor.TestSupport;
import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.demo.MainActivity;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.plugin.AdPlugin;
import com.melrolor.plugin.ad.KuaishouPlugin;
import com.melrolor.plugin.ad.TxyybPlugin;
import com.melrolor.plugin.ad.UcPlugin;
import com.melrolor.plugin.qq.QQSDK;
import com.melrolor.plugin.weixin.WXEntryActivity;
import com.melrolor.plugin.weixin.WXPayEntryActivity;
import com.melrolor.plugin.weixin.WeixinSDK;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stub.PluginRoutes;
import com.melrolor.stub.StubServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/** The plug-ins against the real WeChat SDK and the stand-ins of the others. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    /**
     * Package name of the WeChat app, used for the installed package, the expected launch target
     * and the answering app in the reply intent.
     */
    private static final String MM = "com.tencent.mm";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer server = TestSupport.server();
    private final Game game = new Game();
    private MainActivity main;

    /**
     * Game-side callback that keeps only the last login and pay payloads; fields are volatile
     * because the SDK reports from other threads while the test polls.
     */
    static class Game implements TYCallback {
        volatile JSONObject login;
        volatile JSONObject pay;
        /**
         * Starts at 99, a code no pay result uses, so adNetwork can wait for payCode == 0 without
         * confusing it with an untouched field.
         */
        volatile int payCode = 99;

        public void loginNotify(int code, JSONObject data) {
            login = data;
        }

        public void payNotify(int code, JSONObject data) {
            payCode = code;
            pay = data;
        }

        public void realNameNotify(int code, JSONObject data) {
        }

        public void switchAccountNotify(int code) {
        }

        public void exitGame(int code) {
        }
    }

    @After
    public void reset() {
        // adNetwork swaps in its own Properties through this field, so it is nulled here to keep
        // that test's ad_plugin out of later tests.
        ReflectionHelpers.setField(HttpClient.API, "settings", null);
        ReflectionHelpers.setStaticField(WeixinSDK.class, "instance", null);
        ReflectionHelpers.setStaticField(QQSDK.class, "instance", null);
    }

    /**
     * Grants READ_PHONE_STATE before the activity starts, inits the SDK with game as the callback,
     * then blocks until NetworkConfig reports a non-empty WeChat app id.
     */
    private void start() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TYSDK.API.init(main, game);
        TestSupport.waitFor(() -> !NetworkConfig.getWeixinAppId().isEmpty());
    }

    /** The SDK window on the login page, or on the pay page the demo's pay button opens. */
    private GZYXActivity window(boolean pay) {
        if (pay) {
            main.clickPay(null);
        } else {
            SdkUiManager.getInstance().openPage(main, BaseActivity.PAGE_LOGIN, null);
        }
        // Takes the intent the demo activity just started and builds the SDK window from it, so a
        // test works on the window the SDK itself opened.
        GZYXActivity w = Robolectric.buildActivity(GZYXActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> true);
        return w;
    }

    /** The WeChat app on the device, signed as WeChat is, with its pay entry. */
    private void installWeChat() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = MM;
        // The signature comes by reflection from the open SDK's WX_APP_SIGNATURE constant, so the
        // fake package carries the signature the SDK compares against.
        pi.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = MM;
        pi.applicationInfo.metaData = new Bundle();
        // The pay-entry metadata lets a pay request resolve a target in the WeChat package;
        // weixinPayAnswerReachesPayNotify asserts that its launch goes to MM.
        pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", MM + ".PayUI");
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** WeChat's answer, delivered to the entry activity as the WeChat app sends it. */
    private void answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle b = new Bundle();
        // The response serialises itself into the bundle the same way the SDK expects to read it
        // back in the entry activity.
        resp.toBundle(b);
        String content = "weixin://sendresp";
        int version = Build.SDK_INT;
        // content, version and package go both into the extras and into the call that fills
        // _mmessage_checksum, so the values the entry activity reads match the checksum it
        // receives.
        Intent intent = new Intent(app, entry).putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", MM)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, MM));
        // create() alone is enough, since the entry activities handle the intent when they are
        // created.
        Robolectric.buildActivity(entry, intent).create();
    }

    private void choose(String button) {
        TestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    /** A logged-in player's tap on the demo's pay button, and the choice in the SDK window. */
    private void payWith(String button) throws Exception {
        // Marks user 9001 as logged in first, so the pay page opens for a player; adNetwork later
        // expects 9001 in the reports.
        SdkUiManager.getInstance().onLoginSuccess(new JSONObject().put("user_id", "9001").put("is_register", true));
        window(true);
        choose(button);
    }

    /** The pay order the stand-in server made for the order id the game heard of. */
    private JSONObject serverOrder() throws Exception {
        JSONObject made = PluginRoutes.ORDERS.get(game.pay.getString("order_id"));
        assertNotNull(game.pay.toString(), made);
        return made;
    }

    /** The requests the server has received since the first from, copied once so the list cannot grow under it. */
    private List<JSONArray> receivedSince(int from) {
        // The copy is taken before subList so the view is not over the live list; from must not
        // exceed the current size or subList throws.
        List<JSONArray> all = new ArrayList<>(server.received);
        return all.subList(from, all.size());
    }

    @Test
    public void weixinLoginReachesLoginNotify() throws Exception {
        installWeChat();
        start();
        window(false).weixinLogin(null);
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals(MM, toWeChat.getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-alice";
        // The state is echoed from the outgoing request, as the real app would, so the SDK can
        // match the answer to its own request.
        resp.state = toWeChat.getStringExtra("_wxapi_sendauth_req_state");
        answer(WXEntryActivity.class, resp);
        TestSupport.waitFor(() -> game.login != null);
        assertFalse(game.login.getString("user_id").isEmpty());
        // An "af" request with "WX" at position 1 shows the login went through the WeChat branch
        // on the server.
        assertEquals("WX", server.last("af").getString(1));
    }

    @Test
    public void weixinPayAnswerReachesPayNotify() throws Exception {
        installWeChat();
        start();
        payWith("微信支付");
        // A one-element array lets the waitFor lambda store the intent it finds, since lambdas
        // cannot assign local variables.
        Intent[] toWeChat = new Intent[1];
        TestSupport.waitFor(() -> (toWeChat[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MM, toWeChat[0].getComponent().getPackageName());
        PayResp resp = new PayResp();
        resp.errCode = 0;
        answer(WXPayEntryActivity.class, resp);
        TestSupport.waitFor(() -> game.pay != null);
        assertEquals(0, game.payCode);
        assertEquals("600", game.pay.getString("total_fee"));
        // Checks that the prepay id and sign WeChat received are the very ones the server created
        // for the order the game was told about.
        JSONObject prepay = serverOrder().getJSONObject("pay");
        assertEquals(prepay.getString("prepayid"), toWeChat[0].getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals(prepay.getString("sign"), toWeChat[0].getStringExtra("_wxapi_payreq_sign"));
    }

    @Test
    public void withoutWeChatLoginAndPayEndInTheirFailure() throws Exception {
        start();
        GZYXActivity w = window(false);
        w.weixinLogin(null);
        TestSupport.waitFor(() -> ShadowToast.showedToast("调用微信失败，请检查微信是否正常"));
        payWith("微信支付");
        TestSupport.waitFor(() -> game.pay != null);
        assertEquals(-1, game.payCode);
        assertTrue(ShadowToast.showedToast("调用微信失败"));
        assertEquals("WX", serverOrder().getString("way"));
    }

    @Test
    public void qqLoginWithTheQqAppsAnswer() throws Exception {
        start();
        GZYXActivity w = window(false);
        w.qqLogin(null);
        Intent toQq = shadowOf(w).getNextStartedActivityForResult().intent;
        // A nanoTime openid keeps each run a new QQ account; the JSON is handed back through
        // onActivityResult under key_response.
        JSONObject qq = new JSONObject().put("ret", 0).put("openid", "qq-" + System.nanoTime()).put("access_token", "t1")
                .put("expires_in", "7776000").put("nickname", "小明").put("gender", "男");
        shadowOf(w).receiveResult(toQq, Activity.RESULT_OK, new Intent().putExtra("key_response", qq.toString()));
        TestSupport.waitFor(() -> game.login != null);
        JSONArray af = server.last("af");
        assertEquals("QQ", af.getString(1));
        assertEquals(qq.getString("openid"), af.getString(2));
        // The af request carries the QQ openid at position 2, and position 6 is expected to be
        // "1".
        assertEquals("1", af.getString(6));
    }

    @Test
    public void alipayGetsTheServersOrderAndAnUnpaidPayIsNoPurchase() throws Exception {
        // Recorded before start() so receivedSince later skips requests from earlier tests on the
        // shared server.
        int from = server.received.size();
        start();
        payWith("支付宝");
        TestSupport.waitFor(() -> game.pay != null);
        assertEquals(-1, game.payCode);
        assertTrue(ShadowToast.showedToast("已取消支付"));
        // The last PayTask log line must be "payV2 " followed by the server order's pay string,
        // proving Alipay was handed exactly what the server made.
        List<ShadowLog.LogItem> paid = ShadowLog.getLogsForTag("PayTask");
        assertEquals("payV2 " + serverOrder().getString("pay"), paid.get(paid.size() - 1).msg);
        // a paid pay after it: its report 4 is the only one
        game.pay = null;
        // From here PayTask answers with result 9000 and out_trade_no AL600, so the second pay
        // counts as paid.
        PayTask.setAnswer("9000", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"AL600\"}}", "");
        payWith("支付宝");
        List<String> reports = new ArrayList<>();
        TestSupport.waitFor(() -> {
            // The list is refilled on every poll so repeated passes do not pile up duplicates; the
            // final equality then proves exactly one report 4, carrying AL600 at position 10.
            reports.clear();
            for (JSONArray r : receivedSince(from)) {
                if ("at".equals(r.optString(0)) && "4".equals(r.optString(1))) {
                    reports.add(r.optString(10));
                }
            }
            return !reports.isEmpty();
        });
        assertEquals(Collections.singletonList("AL600"), reports);
    }

    @Test
    public void aRefusedPayOrderReachesPayNotifyWithTheServersMessage() {
        start();
        // Logs out before paying, so the order goes to the server with no player and the toast
        // shows the message the server returns.
        SdkUiManager.getInstance().onLogout();
        window(true);
        choose("支付宝");
        TestSupport.waitFor(() -> game.pay != null);
        assertEquals(-1, game.payCode);
        assertTrue(ShadowToast.showedToast("订单参数有误"));
    }

    @Test
    public void backOnThePayChoiceReachesPayNotifyUnpaid() {
        start();
        window(true);
        // Backing out of the pay-choice dialog must still end in payNotify with -1 and the order's
        // total_fee of 600.
        ShadowDialog.getLatestDialog().onBackPressed();
        TestSupport.waitFor(() -> game.pay != null);
        assertEquals(-1, game.payCode);
        assertEquals("600", game.pay.optString("total_fee"));
    }

    @Test
    public void oaidStoredAndReadBack() throws Exception {
        start();
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Expected OAID is the name-based UUID of "oaid:" plus the device's ANDROID_ID, so it is
        // the same on every read for one device.
        String oaid = UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes()).toString();
        assertEquals(oaid, TYSDK.API.getOAID());
    }

    /**
     * Loads the shipped gzsdk.properties, overrides ad_plugin with name and installs the result
     * into HttpClient.API before start, so the SDK loads that ad plug-in. After a paid Alipay pay
     * it collects the "at" reports whose position 4 equals name, as "type:pos7:pos8:pos10". Each
     * expected event must be among them; for example "4::9001:AL600" is report 4 with an empty
     * position 7, user 9001 and order AL600.
     */
    private void adNetwork(String name, String vendorTag, String... events) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/gzsdk.properties")) {
            settings.load(in);
        }
        settings.setProperty("ad_plugin", name);
        ReflectionHelpers.setField(HttpClient.API, "settings", settings);
        int from = server.received.size();
        start();
        PayTask.setAnswer("9000", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"AL600\"}}", "");
        payWith("支付宝");
        TestSupport.waitFor(() -> game.payCode == 0);
        List<String> sent = new ArrayList<>();
        TestSupport.waitFor(() -> {
            sent.clear();
            for (JSONArray r : receivedSince(from)) {
                if ("at".equals(r.optString(0)) && name.equals(r.optString(4))) {
                    sent.add(r.optString(1) + ":" + r.optString(7) + ":" + r.optString(8) + ":" + r.optString(10));
                }
            }
            return sent.size() >= events.length;
        });
        for (String e : events) {
            // The literal OAID in an expected event is swapped for the real getOAID() value before
            // matching.
            assertTrue(name + " " + sent, sent.contains(e.replace("OAID", TYSDK.API.getOAID())));
        }
        // At least one log line under the vendor's tag shows the plug-in also called its vendor
        // library.
        assertFalse(ShadowLog.getLogsForTag(vendorTag).isEmpty());
    }

    @Test
    public void kuaishou() throws Exception {
        adNetwork("Kuaishou", "TurboAgent", "1:::", "2:OAID::", "3::9001:", "4::9001:AL600");
    }

    @Test
    public void toutiao() throws Exception {
        adNetwork("Toutiao", "GameReportHelper", "1:::", "2:OAID::", "3::9001:", "4::9001:AL600");
    }

    @Test
    public void txyyb() throws Exception {
        // This network has no type-2 event, so only three reports are expected.
        adNetwork("Txyyb", "ActionUtils", "1:::", "3::9001:", "4::9001:AL600");
    }

    @Test
    public void uc() throws Exception {
        adNetwork("Uc", "GismSDK", "1:::", "2:OAID::", "3::9001:", "4::9001:AL600");
    }

    /** An unpaid result (-1) handed to an ad plug-in tells its vendor of no purchase. */
    @Test
    public void anUnpaidResultIsNoPurchase() throws Exception {
        start();
        JSONObject unpaid = new JSONObject().put("total_fee", "600").put("order_id", "AL600");
        AdPlugin[] plugins = {new KuaishouPlugin(), new TxyybPlugin(), new UcPlugin()};
        String[] vendors = {"TurboAgent", "ActionUtils", "GismSDK"};
        // Each plug-in is created and attached to the activity first; its vendor log count is then
        // taken just before onPayResult(-1) and must not change.
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].onApplicationCreate(app, "1001");
            plugins[i].onActivityCreate(main);
            int logs = ShadowLog.getLogsForTag(vendors[i]).size();
            plugins[i].onPayResult(-1, unpaid);
            assertEquals(vendors[i], logs, ShadowLog.getLogsForTag(vendors[i]).size());
        }
    }
}
