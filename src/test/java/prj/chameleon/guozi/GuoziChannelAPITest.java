/*
 * Runs the channel layer through HostExample, which creates the channel, stores each callback's
 * arguments under a name in a shared results map, and taps or fills the SDK's pages. One test
 * walks the whole life of a session: init, login, role reports, buy, real-name check, player info,
 * logout and exit. It checks the codes and payloads each callback receives and what the stub
 * servers recorded. The other two tests point HttpClient's server_url at a local MockWebServer
 * that answers /extra_info with status 500 and a JSON body, and check that the buy ends and the
 * create-role dialog closes. restoreServer puts the URL back after each test.
 */
package prj.chameleon.guozi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static prj.chameleon.example.HostExample.results;
import static prj.chameleon.example.HostExample.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.stub.HostRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.Period;
import java.util.Properties;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import prj.chameleon.channelapi.SingleSDK;
import prj.chameleon.entity.PayParam;
import prj.chameleon.example.HostExample;

/** The host framework (stand-in) drives GuoziChannelAPI, which drives TYSDK and the SDK window. */
@RunWith(RobolectricTestRunner.class)
public class GuoziChannelAPITest {

    /** The host's server for the error-status cases. */
    private final MockWebServer host = new MockWebServer();
    /**
     * The original server_url, saved so that restoreServer can put it back; it stays null when a
     * test never changes it.
     */
    private String serverUrl;
    private Activity game;

    @Test
    public void hostCallsReachTheHostWithTheirCodes() throws Exception {
        // Uses the shared stub server, whose received list report reads later.
        TestSupport.server();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SingleSDK channel = HostExample.createChannel();
        channel.initCfg();
        assertEquals("cp_guozi", channel.config.cpID);
        channel.init(game, false, HostExample.cb("init"));
        assertEquals(0, results.get("init")[0]);
        channel.onCreate(game);

        // The third argument is the logout callback; it records onAccountLogout, which the later
        // logout step waits for.
        channel.login(game, HostExample.cb("login"), () -> results.put("onAccountLogout", new Object[]{0}));
        // Registering a new account through the SDK window completes the pending login.
        HostExample.register("gz" + System.nanoTime() % 1000000, "pass1234");
        waitFor(() -> results.containsKey("login"));
        assertEquals(0, results.get("login")[0]);
        JSONObject login = (JSONObject) results.get("login")[1];
        JSONObject user = TYSDK.API.getUserInfo();
        String uid = user.getString("user_id");
        assertEquals(uid, login.getString("uid"));
        assertFalse(uid.isEmpty());
        // The session is URL-safe Base64 of verifytime and verifysign joined by '#', so "123" and
        // "abc" decode to "123#abc".
        assertEquals(user.getString("verifytime") + "#" + user.getString("verifysign"),
                new String(Base64.decode(login.getString("session"), Base64.URL_SAFE)));

        // Each role type from 1 to 3 sends one report; report looks for the uid at index 2 for
        // enter_game_data and role_upgrade, and at index 3 for create_role.
        for (int type = 1; type <= 3; type++) {
            channel.uploadUserData(game, HostExample.role(type));
        }
        waitFor(() -> report("enter_game_data", 2, uid) && report("create_role", 3, uid) && report("role_upgrade", 2, uid));

        PayParam pay = new PayParam();
        pay.orderId = "T" + System.nanoTime();
        pay.roleId = "r1";
        pay.serverId = "s1";
        pay.productName = "60 钻石";
        pay.notifyUrl = "";
        pay.realPayMoney = 600;
        // Counts the extra-info requests already seen so that the one sent by this buy is found at
        // index asked.
        int asked = HostRoutes.extraInfo.size();
        channel.buy(game, pay, HostExample.cb("buy"));
        waitFor(() -> HostRoutes.extraInfo.size() > asked);
        JSONObject extra = HostRoutes.extraInfo.get(asked);
        assertEquals(pay.orderId, extra.getJSONObject("request").getString("order_sn"));
        assertEquals(uid, extra.getJSONObject("request").getJSONObject("extra_info").getString("user_id"));
        assertEquals(1, extra.getJSONObject("reply").getInt("ret"));
        // Retries the tap until the 支付宝 option is on screen.
        waitFor(() -> HostExample.tapText("支付宝"));
        waitFor(() -> results.containsKey("buy"));
        assertEquals(11, results.get("buy")[0]);

        TYSDK.API.showTrigAntiIndulgence(game, 1);
        HostExample.realName("张三", "110101199001011234");
        // The expected age is the whole years from the birth date submitted above until today, so
        // it grows with the date of the run.
        int age = Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears();
        // Calls getPlayerInfo again on each poll, because the age stays 0 until the real-name
        // result has arrived.
        waitFor(() -> {
            channel.getPlayerInfo(game, HostExample.cb("getPlayerInfo"));
            return ((JSONObject) results.get("getPlayerInfo")[1]).optInt("age") != 0;
        });
        assertEquals(41, results.get("getPlayerInfo")[0]);
        JSONObject info = (JSONObject) results.get("getPlayerInfo")[1];
        assertEquals(String.valueOf(age), info.getString("age"));
        assertTrue(info.getBoolean("is_adult") && info.getBoolean("real_name_authentication"));

        // The logout is reported only through the login's logout callback; the callback passed to
        // logout is never called.
        channel.logout(game, HostExample.cb("logout"));
        waitFor(() -> results.containsKey("onAccountLogout"));
        assertFalse(results.containsKey("logout"));

        channel.exit(game, HostExample.cb("exit"));
        // Taps the exit page's 退出 button until it appears.
        waitFor(() -> HostExample.tapText("退出"));
        waitFor(() -> results.containsKey("exit"));
        assertEquals(25, results.get("exit")[0]);
        assertEquals(32, ((JSONObject) results.get("exit")[1]).getInt("content"));
    }

    /** The host's server answers the extra-info request with an error status and a JSON body: buy ends with 11. */
    @Test
    public void anErrorStatusWithAJsonBodyEndsTheBuy() throws Exception {
        SingleSDK channel = loggedInWithFailingHost();
        PayParam pay = new PayParam();
        pay.orderId = "T" + System.nanoTime();
        pay.realPayMoney = 600;
        channel.buy(game, pay, HostExample.cb("buy"));
        waitFor(() -> results.containsKey("buy"));
        assertEquals(11, results.get("buy")[0]);
    }

    /** The same answer to the create-role sign request closes its progress dialog. */
    @Test
    public void anErrorStatusWithAJsonBodyClosesTheCreateRoleDialog() throws Exception {
        SingleSDK channel = loggedInWithFailingHost();
        channel.uploadUserData(game, HostExample.role(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Logs in without the window by calling onLoginSuccess directly, after login has registered
     * its callback so that login reports 0. Only then does it switch the URL, so login itself does
     * not use the failing server.
     */
    private SingleSDK loggedInWithFailingHost() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SingleSDK channel = HostExample.createChannel();
        channel.init(game, false, HostExample.cb("init"));
        channel.login(game, HostExample.cb("login"), () -> {});
        SdkUiManager.getInstance().onLoginSuccess(new JSONObject().put("user_id", "9001"));
        assertEquals(0, results.get("login")[0]);
        host.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only /extra_info gets the 500 status with a JSON body; every other path gets
                // 404.
                return request.getPath().equals("/extra_info")
                        ? new MockResponse().setResponseCode(500).setBody("{\"ret\":0,\"msg\":\"服务器繁忙\"}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        serverUrl = HttpClient.API.getSetting("server_url");
        // Changes the private settings Properties by reflection so that later requests go to the
        // MockWebServer, whose getPort starts it.
        ReflectionHelpers.<Properties>getField(HttpClient.API, "settings").setProperty("server_url", "http://127.0.0.1:" + host.getPort());
        return channel;
    }

    @After
    public void restoreServer() throws Exception {
        // Only tests that ran loggedInWithFailingHost changed the URL.
        if (serverUrl != null) {
            ReflectionHelpers.<Properties>getField(HttpClient.API, "settings").setProperty("server_url", serverUrl);
        }
        host.shutdown();
    }

    /** Whether the server received an "ar" report of this type for this user. */
    private static boolean report(String reqType, int uidAt, String uid) {
        // Locks the received list while iterating, since requests may be recorded from other
        // threads; each entry is a JSONArray holding "ar", then the report type, then the uid at
        // uidAt.
        synchronized (TestSupport.server().received) {
            for (JSONArray a : TestSupport.server().received) {
                if ("ar".equals(a.optString(0)) && reqType.equals(a.optString(1)) && uid.equals(a.optString(uidAt))) {
                    return true;
                }
            }
        }
        return false;
    }
}
