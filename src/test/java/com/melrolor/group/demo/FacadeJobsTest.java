/*
 * These tests build the demo MainActivity under Robolectric and drive the SDK through TYSDK,
 * checking buttons, dialogs, floating windows and the requests the stub server receives. The
 * server and its received list are shared by every test, so a test takes a mark (the list size
 * before it acts) and inspects only what came after. Each test starts by closing any SDK window an
 * earlier test left open. The channel test swaps SdkCore's impl and puts it back in a finally
 * block, so later tests see the original.
 */
package com.melrolor.group.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.TestSupport;
import com.melrolor.group.GZPermissionsProject;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.base.AccountChannel;
import com.melrolor.group.base.BaseChannel;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.context.SdkCore;
import com.melrolor.group.net.HttpClient;
import com.melrolor.group.widget.FloatWebView;
import com.melrolor.stub.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Start and fallback AccountChannel via MainActivity -> TYSDK -> channel (switch, real name, exit: WindowJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class FacadeJobsTest {

    /**
     * Shared through TestSupport, so requests from earlier tests are still in received.
     */
    private final StubServer server = TestSupport.server();
    private MainActivity game;

    /**
     * Runs before each test, so a window left open cannot be reused by the next login.
     */
    @Before
    public void closeWindow() {
        TestSupport.finishWindow();
    }

    /**
     * With grant false, READ_PHONE_STATE stays ungranted and the activity asks for it at start.
     */
    private MainActivity start(boolean grant) {
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An always-true condition makes waitFor idle the main looper once, running the work
        // startup posted.
        TestSupport.waitFor(() -> true);
        return game;
    }

    /**
     * Depth-first walk that returns the root and every descendant that is an instance of type.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Waits until count requests with the tag arrived after the mark; returns them. */
    private List<JSONArray> sent(int mark, String tag, int count) {
        List<JSONArray> found = new ArrayList<>();
        // The list is rebuilt on each poll from a copy of the sublist, so requests added while it
        // is scanned do not break the loop. The tag is element 0, and more than count matches may
        // come back.
        TestSupport.waitFor(() -> {
            found.clear();
            for (JSONArray a : new ArrayList<>(server.received.subList(mark, server.received.size()))) {
                if (tag.equals(a.optString(0))) {
                    found.add(a);
                }
            }
            return found.size() >= count;
        });
        return found;
    }

    @Test
    public void startShowsSixButtonsAndLoadsSettings() {
        int mark = server.received.size();
        start(true);
        // Counts every Button in the activity's view tree, not only the top level.
        assertEquals(6, views(game.getWindow().getDecorView(), Button.class).size());
        assertTrue(SdkCore.getInstance.getImpl() instanceof GZPermissionsProject);
        assertEquals("1001", HttpClient.API.getSetting("game_id"));
        assertEquals("1.0.0", TYSDK.API.getSdkVersionName());
        // Each tag must show up at least once after the mark. Waiting on "aa" first does not force
        // the order in which the two arrived.
        sent(mark, "aa", 1);
        sent(mark, "ab", 1);
        TestSupport.waitFor(() -> CacheStore.CACHE.getConfig() != null);
        TestSupport.waitFor(() -> TYSDK.API.getOAID() != null && !TYSDK.API.getOAID().isEmpty());
    }

    @Test
    public void deniedPhoneStateShowsPermissionDialog() {
        start(false);
        // The activity asks for the permission with request code 77.
        assertEquals(77, shadowOf(game).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, which is expected to lead to a dialog.
        game.onRequestPermissionsResult(77, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountChannelRegistersFromItsDialog() {
        // Kept so the finally block can restore it, since SdkCore.getInstance outlives this test.
        BaseChannel impl = SdkCore.getInstance.getImpl();
        // Replaced through reflection on the private field, so start runs with AccountChannel.
        ReflectionHelpers.setField(SdkCore.getInstance, "impl", new AccountChannel());
        try {
            start(true);
            // AccountChannel's login dialog is the latest dialog once start returns.
            Dialog dialog = ShadowDialog.getLatestDialog();
            List<View> fields = views(dialog.getWindow().getDecorView(), EditText.class);
            ((EditText) fields.get(0)).setText("dialoguser" + System.nanoTime());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // A fresh name is registered, and success is seen as a toast of the new user id.
            TestSupport.waitFor(() -> ShadowToast.showedToast(String.valueOf(TYSDK.API.getUserID())));
            // back from the background, a logged-in user gets no new login dialog
            TYSDK.API.onPause(game);
            TYSDK.API.onResume(game);
            TestSupport.waitFor(() -> true);
            // assertSame proves no second dialog was created during pause and resume.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            int mark = server.received.size();
            // The button is found by its label; the mark just above it counts only requests this
            // click causes.
            TestSupport.click(game.getWindow().getDecorView(), "登录");
            sent(mark, "aj", 1);
            // Looks through the window manager's root views for a FloatWebView and checks that its
            // first child, a WebView, last loaded a page under the server_url setting. The first
            // FloatWebView found decides the result.
            TestSupport.waitFor(() -> {
                for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
                    if (w instanceof FloatWebView) {
                        String url = shadowOf((WebView) ((ViewGroup) w).getChildAt(0)).getLastLoadedUrl();
                        return url != null && url.startsWith(HttpClient.API.getSetting("server_url"));
                    }
                }
                return false;
            });
            // Back opens a dialog, and its negative button is expected to finish the game
            // activity.
            game.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.waitFor(game::isFinishing);
        } finally {
            // Restored even when an assertion fails, so other tests keep the original channel.
            ReflectionHelpers.setField(SdkCore.getInstance, "impl", impl);
        }
    }
}
