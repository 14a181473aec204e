/*
 * These tests start the demo MainActivity and check what the SDK sends to the stub server. They
 * cover the config and install reports at start, the update page and the notice switch, role
 * reports, account errors and crash log upload. Because the server's received list spans all
 * tests, counts are taken before acting and compared after. Tests that change static CoreRoutes
 * data reset it in finally.
 */
package com.melrolor.group.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.callback.ResultListener;
import com.melrolor.group.context.SdkCore;
import com.melrolor.group.demo.MainActivity;
import com.melrolor.group.util.CrashHandler;
import com.melrolor.group.util.HashUtil;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.stub.CoreRoutes;
import com.melrolor.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Config, install report and crash handler at start, role reports, crash log, through the demo MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * The same server for every test, so counts must be relative to a value taken earlier.
     */
    private final StubServer server = TestSupport.server();

    /**
     * Granting READ_PHONE_STATE first keeps a permission request out of the startup flow.
     */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return game;
    }

    /**
     * Holds the list's monitor while iterating, as the other readers here do. A request counts
     * when its element 0 equals tag.
     */
    private int count(String tag) {
        int n = 0;
        synchronized (server.received) {
            for (JSONArray a : server.received) {
                n += tag.equals(a.optString(0)) ? 1 : 0;
            }
        }
        return n;
    }

    /** Registers (is_login "0") or logs in through ApiRequest; returns the user or the failure message. */
    private Object account(String name, String password, String isLogin) throws Exception {
        // A one-element array lets the anonymous callback hand back its result. If onFailure
        // delivers a null message, out[0] stays null and waitFor fails after 10 s.
        Object[] out = new Object[1];
        // The password is sent as its MD5 hash. is_login "0" registers and "1" logs in.
        JSONObject acc = new JSONObject().put("user_name", name).put("user_password", HashUtil.md5(password)).put("is_login", isLogin);
        ApiRequest.requestAccount(acc, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                out[0] = result;
            }

            @Override
            public void onFailure(int code, String msg) {
                out[0] = msg;
            }
        });
        TestSupport.waitFor(() -> out[0] != null);
        return out[0];
    }

    /** Logs a new user in, as the channel reports a login to TYSDK. */
    private String login(String name) throws Exception {
        JSONObject user = (JSONObject) account(name, "secret1", "0");
        // Reads TYSDK's private listener by reflection and feeds it the registered user, as a
        // channel would after its own login.
        ResultListener listener = ReflectionHelpers.getField(TYSDK.API, "listener");
        listener.onLoginResult(0, user);
        TestSupport.waitFor(() -> true);
        return user.getString("user_id");
    }

    @Test
    public void configInstallReportAndCrashHandler() throws Exception {
        // Taken before start because earlier tests may already have sent these tags.
        int installs = count("ab");
        int updates = count("ac");
        start();
        // Config must have arrived and the install flag been stored before the checks below.
        TestSupport.waitFor(() -> CacheStore.CACHE.getConfig() != null && "key_install".equals(CacheStore.CACHE.getFlag("key_install")));
        // Element 1 of the latest "aa" request is the game id.
        assertEquals("1001", server.last("aa").optString(1));
        assertEquals(CoreRoutes.MAIN.getString(0), NetworkConfig.getQqAppId());
        assertEquals(CoreRoutes.MAIN.getString(2), NetworkConfig.getWeixinAppSecret());
        assertEquals("demo", NetworkConfig.getExtraValue());
        assertTrue(NetworkConfig.shouldShowNotice());
        // Exactly one more "ab" than before the start.
        assertEquals(installs + 1, count("ab"));
        TestSupport.waitFor(() -> count("ac") == updates + 1 && server.last("al") != null);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // the install report is sent once
        ApiRequest.init(null, null);
        TestSupport.waitFor(() -> count("ac") == updates + 2);
        assertEquals(installs + 1, count("ab"));
    }

    @Test
    public void newerVersionOpensTheUpdatePage() throws Exception {
        // Static, so the stub advertises a newer version. The finally block clears it for later
        // tests.
        CoreRoutes.latestVersion = "1.2.0";
        try {
            MainActivity game = start();
            // peek only looks for an intent without consuming it; getNextStartedActivity then
            // takes it.
            TestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
            Intent intent = shadowOf(game).getNextStartedActivity();
            assertEquals(BaseActivity.PAGE_UPDATE, intent.getStringExtra(BaseActivity.EXTRA_PAGE));
            JSONObject update = new JSONObject(intent.getStringExtra(BaseActivity.EXTRA_DATA));
            assertEquals("1.2.0", update.getString("version"));
            assertTrue(update.getString("download_url").endsWith("game-1.2.0.apk"));
        } finally {
            CoreRoutes.latestVersion = "";
        }
    }

    @Test
    public void noticeIsNotAskedWhenTheConfigHidesIt() throws Exception {
        // Setting index 2 of EXTRA to "2" makes the config hide the notice. It is set back to "1"
        // afterwards.
        CoreRoutes.EXTRA.put(2, "2");
        try {
            int updates = count("ac");
            int notices = count("al");
            start();
            TestSupport.waitFor(() -> count("ac") == updates + 1);
            // Gives a late "al" request time to arrive, so the count check below can show that
            // none was sent.
            Thread.sleep(300);
            assertFalse(NetworkConfig.shouldShowNotice());
            assertEquals(notices, count("al"));
        } finally {
            CoreRoutes.EXTRA.put(2, "1");
        }
    }

    @Test
    public void reportsReachTheServerWithTheirFields() throws Exception {
        MainActivity game = start();
        String uid = login("role" + System.nanoTime());
        // A bare View stands in for the clicked button, since the click handlers take one as their
        // argument.
        View button = new View(game);
        int reports = count("ar");
        // Three report clicks, then two create-role clicks. Waiting for the count to grow by
        // exactly one after each keeps the five requests in click order.
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                game.clickReportData(button);
            } else {
                game.clickCreateRole(button);
            }
            // Copied into an effectively final local so the lambda can use it.
            int n = reports + i + 1;
            TestSupport.waitFor(() -> count("ar") == n);
        }
        // Takes the last 20 requests, keeps only "ar" ones, then the last five of those, which are
        // this test's five in order.
        List<JSONArray> sent = new ArrayList<>(server.received.subList(server.received.size() - 20, server.received.size()));
        sent.removeIf(a -> !"ar".equals(a.optString(0)));
        sent = sent.subList(sent.size() - 5, sent.size());
        // The whole array is compared as a string, so the number, order and value of every field
        // is checked. The user id sits at index 2.
        assertEquals("[\"ar\",\"enter_game_data\",\"" + uid + "\",\"\",\"66\",\"\",\"1\",\"1\",\"22\",\"11\",\"1\",\"\",\"\",\"666\",\"0\",\"\"]",
                sent.get(0).toString());
        // role_upgrade has 13 elements, so the report types differ in length.
        assertEquals(13, sent.get(1).length());
        assertEquals("role_upgrade", sent.get(1).getString(1));
        assertEquals("[\"ar\",\"buy_goods\",\"" + uid + "\",\"\",\"66\",\"\",\"1\",\"22\",\"22\",\"11\",\"11\",\"1\",\"\",\"\"]",
                sent.get(2).toString());
        // In create_role the app key comes before the user id, unlike the other reports.
        assertEquals("[\"ar\",\"create_role\",\"demo-app-key-1001\",\"" + uid + "\",\"\",\"\",\"1\",\"\",\"\",\"abc123\",\"\"]",
                sent.get(3).toString());
        assertEquals("role_rename", sent.get(4).getString(1));
        assertEquals("1", sent.get(4).getString(11));
    }

    @Test
    public void accountErrorsComeBackWithTheServerMessage() throws Exception {
        start();
        String name = "acc" + System.nanoTime();
        // The first register of a fresh name succeeds, and is_register is true.
        JSONObject user = (JSONObject) account(name, "secret1", "0");
        assertTrue(user.getBoolean("is_register"));
        // A second register of the same name comes back through onFailure with the server's
        // message.
        assertEquals("账号已存在", account(name, "secret1", "0"));
        assertEquals("密码错误", account(name, "wrong", "1"));
        // Logging in with the right password returns the registered user's id, with is_register
        // false.
        JSONObject again = (JSONObject) account(name, "secret1", "1");
        assertEquals(user.getString("user_id"), again.getString("user_id"));
        assertFalse(again.getBoolean("is_register"));
        // UserCallback saved the account for the login page
        assertEquals(name, CacheStore.CACHE.getAccounts().get(0).getString("user_name"));
    }

    @Test
    public void crashLogWrittenUploadedAndRenamed() throws Exception {
        start();
        // No user is logged in after this, so the upload carries uid "-1".
        SdkUiManager.getInstance().logout(); // no user: uid "-1" below
        // Crash logs live in a "log" folder under the external cache dir, and error.log is the
        // file still being written.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "log");
        File log = new File(dir, "error.log");
        String marker = "boom-" + System.nanoTime();
        // Calls the handler directly instead of throwing, so the test thread keeps running.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException(marker));
        // Done when error.log no longer exists under that name and the stub has received a log
        // containing the marker.
        TestSupport.waitFor(() -> !log.exists() && uploaded(marker));
        // The log is kept after upload under a name ending in "-error.log".
        assertTrue(dir.list((d, n) -> n.endsWith("-error.log")).length > 0);
        // a log left by a crash whose upload did not finish goes up at the next start
        String left = "OS Version：14_35 left-" + System.nanoTime();
        // Leaves an error.log behind, as a crash whose upload never finished would.
        try (FileWriter w = new FileWriter(log)) {
            w.write(left);
        }
        // Running init again picks up the leftover log and uploads it.
        SdkCore.getInstance.init(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> !log.exists() && uploaded(left));
        synchronized (server.received) {
            for (JSONArray a : server.received) {
                if (a.optString(2).contains(left)) {
                    // The upload is the array ["", "2", log text, uid], with "-1" as uid since no
                    // one is logged in.
                    assertEquals("[\"\",\"2\",\"" + left + "\",\"-1\"]", a.toString());
                }
            }
        }
    }

    /**
     * Holds the lock on crashLogs while scanning it for any upload containing the marker.
     */
    private static boolean uploaded(String marker) {
        synchronized (CoreRoutes.crashLogs) {
            for (String s : CoreRoutes.crashLogs) {
                if (s.contains(marker)) {
                    return true;
                }
            }
        }
        return false;
    }
}
