/*
 * Exercises the SDK's user centre under Robolectric, starting from the demo game against the
 * test's StubServer and CentreRoutes data. login() creates a fresh server account, logs in through
 * the login page and waits for the float ball; userCentre() then clicks it and keeps the opened
 * GZYXActivity in window. page() reads the fragment currently in the window's container, and
 * view(), tap() and open() act on that page, so each step waits for the expected fragment class
 * before touching its views. Download and push-service tests start those services directly and
 * observe broadcasts, range requests and sockets on the stub side.
 */
package com.melrolor.sdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.demo.MainActivity;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.download.OkHttpEngine;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.ui.adapter.FeedbackImageItem;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.fragment.AccountFragment;
import com.melrolor.sdk.api.ui.fragment.ChangePasswordFragment;
import com.melrolor.sdk.api.ui.fragment.DownloadFragment;
import com.melrolor.sdk.api.ui.fragment.FeedbackFragment;
import com.melrolor.sdk.api.ui.fragment.GzhFragment;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.fragment.LogFragment;
import com.melrolor.sdk.api.ui.fragment.MainFragment;
import com.melrolor.sdk.api.ui.fragment.MessageFragment;
import com.melrolor.sdk.api.ui.fragment.SettingFragment;
import com.melrolor.sdk.api.ui.fragment.ShareFragment;
import com.melrolor.sdk.api.ui.fragment.SupportFragment;
import com.melrolor.sdk.api.ui.fragment.TextFragment;
import com.melrolor.sdk.api.ui.fragment.WebFragment;
import com.melrolor.sdk.api.util.ApkInstaller;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileUtils;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.stub.CentreRoutes;
import com.melrolor.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/** The user centre from the demo game: login, float ball, user centre and its pages. */
@RunWith(RobolectricTestRunner.class)
public class CentreJobsTest {
    /**
     * Static, so every login in the same test JVM gets a new name and uid; the first yields
     * "centre1" and uid "700001".
     */
    private static final AtomicInteger users = new AtomicInteger();
    private final StubServer server = TestSupport.server();
    MainActivity game;
    GZYXActivity window;
    String uid;

    /** Logs in a new account through the login page. */
    void login() throws Exception {
        String name = "centre" + users.incrementAndGet();
        uid = String.valueOf(700000 + users.get());
        // The password is stored as its md5 digest; the phone is "1380000" plus uid without its
        // first two digits, so uid "700001" gives "13800000001".
        server.accounts.put(name, new JSONObject().put("user_name", name).put("user_password", CommonUtils.md5("secret1"))
                .put("user_id", uid).put("source", "KD").put("phone", "1380000" + uid.substring(2)).put("idcard_status", "1").put("idcard_age", "20").put("unionid", ""));
        // Any window left open is finished and the SDK is logged out first, so the login page
        // opens for a new session.
        TestSupport.finishWindow();
        SdkUiManager.getInstance().logout();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        game.clickLogin(null);
        GZYXActivity login = next(game);
        text(login, "gz_login_et_user", name);
        text(login, "gz_login_et_pwd", "secret1");
        TestSupport.tap(view(login, "gz_login_btn_login"));
        // Polls until the SDK's user id equals the new uid, the sign the login request finished.
        TestSupport.waitFor(() -> uid.equals(TYSDK.API.getUserID()));
        login.finish();
        // After the login window closes, the game activity goes through pause and resume, and the
        // test then waits until the float layout exists.
        controller.pause().resume();
        TestSupport.waitFor(() -> SdkUiManager.getInstance().getFloatLayout() != null);
    }

    @After
    public void closeWindow() {
        if (window != null) {
            window.finish();
        }
    }

    /** Logs in and opens the user centre with the float ball. */
    GZYXActivity userCentre() throws Exception {
        login();
        SdkUiManager.getInstance().getFloatLayout().performClick();
        window = next(game);
        TestSupport.waitFor(() -> page() instanceof MainFragment);
        return window;
    }

    GZYXActivity next(Activity from) {
        // Builds the SDK window from the last intent the given activity started, so callers must
        // have just triggered a launch.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(GZYXActivity.class, intent).setup().get();
    }

    Fragment page() {
        // The current page is whatever fragment sits in the window's gz_gzyx_main_fl_login
        // container, so it changes as the centre navigates.
        return window.getSupportFragmentManager().findFragmentById(CommonUtils.getViewId(window, "gz_gzyx_main_fl_login"));
    }

    static View view(Activity a, String id) {
        return a.findViewById(CommonUtils.getViewId(a, id));
    }

    /**
     * Looks the id up inside the current page's view only, so it finds views of the visible
     * fragment and not of pages underneath.
     */
    View view(String id) {
        return page().getView().findViewById(CommonUtils.getViewId(window, id));
    }

    static void text(Activity a, String id, String text) {
        ((TextView) view(a, id)).setText(text);
    }

    /** Taps row i of the page's list or grid. */
    void tap(String listId, int i) {
        // Waits for the adapter to have more than i rows, then clicks row i with the adapter's own
        // view, passing i as both position and id.
        TestSupport.waitFor(() -> ((AdapterView<?>) view(listId)).getCount() > i);
        AdapterView<?> list = (AdapterView<?>) view(listId);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        TestSupport.waitFor(() -> true);
    }

    /**
     * Menu rows index pages: 0 opens messages, 1 support, 2 the official account page, 3 the web
     * page and 5 settings in these tests.
     */
    void open(int menuAction, Class<?> page) {
        tap("gz_main_gv_menu", menuAction);
        TestSupport.waitFor(() -> page.isInstance(page()));
    }

    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing was copied, otherwise the text of the first clip item.
        return cm.getPrimaryClip() == null ? null : cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void userCentreShowsAccountMenuAndUnreadBadge() throws Exception {
        userCentre();
        assertTrue(((TextView) view("gz_main_tv_user")).getText().toString().startsWith("账号:centre"));
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_main_gv_menu")).getCount() == 6);
        AdapterView<?> menu = (AdapterView<?>) view("gz_main_gv_menu");
        // The unread badge is checked only after an "ak" request carrying this uid at position 2
        // reaches the server, and the first menu item must then show 2.
        TestSupport.waitFor(() -> server.last("ak") != null && uid.equals(server.last("ak").optString(2)));
        TestSupport.waitFor(() -> ((MenuItem) menu.getAdapter().getItem(0)).getBadgeCount() == 2);
    }

    @Test
    public void openingAnUnreadMessageMarksItReadOnTheServer() throws Exception {
        userCentre();
        open(0, MessageFragment.class);
        tap("gz_message_lv", 0);
        // Opening the first message must set position 2 of that stored message to 1, and the local
        // unread count drops from 2 to 1.
        TestSupport.waitFor(() -> CentreRoutes.messages.get(uid).get(0).optInt(2) == 1);
        assertEquals(1, SdkUiManager.getInstance().getUnreadCount());
        TestSupport.waitFor(() -> page() instanceof TextFragment);
    }

    @Test
    public void supportShowsFaqAndCopiesTheContactNumber() throws Exception {
        userCentre();
        open(1, SupportFragment.class);
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_kefu_lv")).getCount() == 2);
        ViewGroup contacts = (ViewGroup) view("gz_kefu_linl_qqqs");
        assertEquals(2, contacts.getChildCount());
        // The first contact row copies its number to the clipboard; the second FAQ row then opens
        // a web page for FAQ id 2.
        contacts.getChildAt(0).performClick();
        assertEquals("800012345", clipboard());
        tap("gz_kefu_lv", 1);
        TestSupport.waitFor(() -> page() instanceof WebFragment);
        assertEquals("https://app.gamesdk.example/fqa/detail/id/2", shadowOf(webView()).getLastLoadedUrl());
    }

    /** Opens the feedback page from the user centre and writes a picture to pick. */
    File feedbackPicture(String name) throws Exception {
        userCentre();
        open(1, SupportFragment.class);
        view("gz_kefu_linl_yjfk").performClick();
        TestSupport.waitFor(() -> page() instanceof FeedbackFragment);
        // A 40×30 PNG is written to the window's cache dir so the tests can return it as the
        // picked image.
        File picked = new File(window.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked;
    }

    @Test
    public void feedbackUploadsTheImageAndStoresTheText() throws Exception {
        File picked = feedbackPicture("picked.png");
        // Hands the picked file back as if a picker returned it, with the request code the
        // feedback page listens for; the grid then holds two items.
        page().onActivityResult(18, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_yjfk_gv")).getCount() == 2);
        ((TextView) view("gz_yjfk_et_content")).setText("游戏很好玩，但是有时候会卡顿");
        ((TextView) view("gz_yjfk_et_phone")).setText("13800000000");
        view("gz_yjfk_btn_submit").performClick();
        TestSupport.waitFor(() -> !CentreRoutes.feedback.isEmpty()
                && CentreRoutes.feedback.get(CentreRoutes.feedback.size() - 1).optString("phone").equals("13800000000"));
        JSONObject stored = CentreRoutes.feedback.get(CentreRoutes.feedback.size() - 1);
        assertEquals(uid, stored.optString("user"));
        assertEquals("游戏很好玩，但是有时候会卡顿", stored.optString("content"));
        // The stored feedback's images value must be a key of the files the server received,
        // showing the upload ran before the text was stored.
        assertTrue(server.files.containsKey(stored.optString("images")));
    }

    @Test
    public void feedbackTakesAnImageFromDownloadsWithAPathId() throws Exception {
        File picked = feedbackPicture("download.png");
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        // Registers a documents provider for the downloads authority, and the document id "raw:"
        // plus the file path lets the page resolve the picked URI to the file.
        shadowOf(window.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        Uri uri = DocumentsContract.buildDocumentUri(downloads, "raw:" + picked.getPath());
        page().onActivityResult(18, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_yjfk_gv")).getCount() == 2);
    }

    @Test
    public void wideImageIsScaledDownBeforeUpload() throws Exception {
        File picked = feedbackPicture("wide.png");
        // Overwrites the picture with a 2400×1200 one; the copy kept for upload must come out 1200
        // pixels wide.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page().onActivityResult(18, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_yjfk_gv")).getCount() == 2);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((FeedbackImageItem) ((AdapterView<?>) view("gz_yjfk_gv")).getItemAtPosition(0)).getPath(), bounds);
        assertEquals(1200, bounds.outWidth);
    }

    @Test
    public void settingsOpenAccountListAndChangePassword() throws Exception {
        userCentre();
        open(5, SettingFragment.class);
        tap("gz_setting_lv", 0);
        TestSupport.waitFor(() -> page() instanceof AccountFragment);
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_account_lv")).getCount() == 1);
        AdapterView<?> accounts = (AdapterView<?>) view("gz_account_lv");
        // Clicking the row's icon and then the dialog's left button removes the only saved account
        // from both the list and CacheStore.
        accounts.getAdapter().getView(0, null, accounts).findViewById(CommonUtils.getViewId(window, "gz_item_account_iv")).performClick();
        ShadowDialog.getLatestDialog().findViewById(CommonUtils.getViewId(window, "gz_dialog_msg_btn_left")).performClick();
        TestSupport.waitFor(() -> accounts.getCount() == 0);
        assertTrue(CacheStore.CACHE.getAccountList().isEmpty());
        window.onBackPressed();
        TestSupport.waitFor(() -> page() instanceof SettingFragment);
        tap("gz_setting_lv", 1);
        TestSupport.waitFor(() -> page() instanceof ChangePasswordFragment);
    }

    @Test
    public void shareShowsTheQrCodeAndCopiesTheLink() throws Exception {
        userCentre();
        view("gz_main_linl_share_game").performClick();
        TestSupport.waitFor(() -> page() instanceof ShareFragment);
        // The QR view is polled until its drawable becomes a BitmapDrawable, since the code
        // arrives asynchronously; grid item 2 then copies the share link.
        TestSupport.waitFor(() -> ((ImageView) view("gz_share_iv_qrcode")).getDrawable() instanceof BitmapDrawable);
        tap("gz_share_gv", 2);
        assertEquals("https://app.sdkhost.example/share/1001", clipboard());
    }

    @Test
    public void downloadCentreDownloadsInRangesAndOffersToInstall() throws Exception {
        userCentre();
        view("gz_main_linl_more_game").performClick();
        TestSupport.waitFor(() -> page() instanceof DownloadFragment);
        TestSupport.waitFor(() -> ((AdapterView<?>) view("gz_download_lv")).getCount() == 2);
        AdapterView<?> list = (AdapterView<?>) view("gz_download_lv");
        // The second game already shows the open label, so only the first one is downloaded.
        assertEquals("打开", ((DownloadModel) list.getAdapter().getItem(1)).getButtonText());
        DownloadModel game = (DownloadModel) list.getAdapter().getItem(0);
        // Cleared so the count below covers only this download's range requests.
        CentreRoutes.ranges.clear();
        list.getAdapter().getView(0, null, list).findViewById(CommonUtils.getViewId(window, "gz_item_download_btn")).performClick();
        Intent start;
        // Skips other services the SDK started until the DownloadService intent appears, then runs
        // that service by hand.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!DownloadService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        TestSupport.waitFor(() -> "安装".equals(game.getButtonText()));
        // The download must have made four range requests, the last one a "bytes=" range, before
        // the button offers install.
        assertEquals(4, CentreRoutes.ranges.size());
        assertTrue(CentreRoutes.ranges.get(3).startsWith("bytes="));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent carries the APK MIME type and a URI from ApkInstaller.AUTHORITY.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(ApkInstaller.AUTHORITY, install.getData().getAuthority());
    }

    static DownloadModel download(String url) {
        DownloadModel model = new DownloadModel();
        // The model's package-name field holds the resolved URL, which broadcast() compares with
        // the KEY_DOWNLOAD_URL extra.
        model.setPackageName(HttpClient.API.resolve(url));
        model.setFilePath(FileUtils.getApkFile(model.getPackageName()).getPath());
        return model;
    }

    static boolean broadcast(int type, DownloadModel model) {
        // Scans every broadcast the application has sent for one whose type extra and URL both
        // match; type 0 is what a missing extra reads as.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getIntExtra("KEY_DOWNLOAD_TYPE", 0) == type && model.getPackageName().equals(i.getStringExtra("KEY_DOWNLOAD_URL"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFileThatIsNoApkLetsTheNextQueuedDownloadStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        DownloadModel image = download("https://app.sdk.example/centre/qr.png");
        DownloadModel next = download("https://app.sdk.example/centre/icon/1.png");
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // The two models are queued on one service; the first is a PNG, so the test waits for a
        // type-6 broadcast for it and then a type-2 one for the second.
        service.withIntent(new Intent().putExtra("DOWNLOAD_MODEL", image)).startCommand(0, 1);
        service.withIntent(new Intent().putExtra("DOWNLOAD_MODEL", next)).startCommand(0, 2);
        TestSupport.waitFor(() -> broadcast(6, image));
        TestSupport.waitFor(() -> broadcast(2, next));
        // the length request's connection is given back
        ConnectionPool pool = ReflectionHelpers.<OkHttpClient>getField(OkHttpEngine.OKHTTP, "client").connectionPool();
        // Passes only once every pooled connection is idle, so no connection stays checked out
        // after the downloads.
        TestSupport.waitFor(() -> pool.connectionCount() == pool.idleConnectionCount());
    }

    @Test
    public void adminPasswordOnAWebPageOpensTheLogPage() throws Exception {
        userCentre();
        open(3, WebFragment.class);
        // Seven taps on the page title open the password dialog; after the admin password is
        // typed, its positive button opens the log page.
        for (int i = 0; i < 7; i++) {
            view("gz_title_tv_title").performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ADMIN_KEY_PREFIX2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> page() instanceof LogFragment);
        String log = ((TextView) view("gz_log_tv")).getText().toString();
        // The log text must include the device parameters and the web page's base address.
        assertTrue(log.contains(HttpClient.API.getDeviceParams().toString()) && log.contains("https://app.gamesdk.example"));
    }

    @Test
    public void officialAccountAndTextPageWithRemoteImage() throws Exception {
        userCentre();
        open(2, GzhFragment.class);
        assertTrue(((TextView) view("gz_gzh_tv_gzff2")).getText().toString().contains("星河乐园"));
        // Opens a text page whose HTML holds one remote image; the test waits until the text has
        // exactly one ImageSpan whose drawable is 64 pixels wide.
        window.openTextPage("公告", "<p>新服开启<img src=\"https://app.sdk.example/centre/icon/9.png\"/></p>");
        TestSupport.waitFor(() -> page() instanceof TextFragment);
        TestSupport.waitFor(() -> {
            CharSequence text = ((TextView) view("gz_text_tv")).getText();
            ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
            return spans.length == 1 && spans[0].getDrawable().getBounds().width() == 64;
        });
    }

    @Test
    public void webPageBridgeCallsReachTheirActions() throws Exception {
        userCentre();
        open(3, WebFragment.class);
        WebView web = webView();
        assertEquals("https://app.gamesdk.example", shadowOf(web).getLastLoadedUrl());
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("JSModel");
        // The bridge methods are called from a separate thread, the way a WebView calls its
        // JavaScript interface; join() makes sure all three calls ran before the checks.
        Thread js = new Thread(() -> {
            bridge.onSendRequest("order-9");
            bridge.onNavigate(4);
            bridge.onOpenScheme("share");
        });
        js.start();
        js.join();
        TestSupport.waitFor(() -> page() instanceof ShareFragment);
        // The calls set the unread count to 4, store the pay order id and open the share page.
        assertEquals(4, SdkUiManager.getInstance().getUnreadCount());
        assertEquals("order-9", NetworkConfig.getPayOrderId());
        window.onBackPressed();
        TestSupport.waitFor(() -> page() instanceof WebFragment);
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "weixin://dl/business");
        assertEquals("weixin://dl/business", shadowOf(window).getNextStartedActivity().getDataString());
    }

    @Test
    public void bridgeStaysOffPagesOfOtherSites() throws Exception {
        userCentre();
        open(3, WebFragment.class);
        WebView web = webView();
        // The history is pushed by hand: after navigating to another site the JSModel interface
        // must be gone, and going back to the SDK's page must bring it back.
        shadowOf(web).pushEntryToHistory("https://app.gamesdk.example");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.qq.com/a/1.html");
        shadowOf(web).pushEntryToHistory("https://news.qq.com/a/1.html");
        assertNull(shadowOf(web).getJavascriptInterface("JSModel"));
        web.goBack();
        assertTrue(shadowOf(web).getJavascriptInterface("JSModel") instanceof JsBridge);
    }

    @Test
    public void pushServiceConnectsAndCountsMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class);
        // Binds the service controller's binder before login, so any bindService call for
        // WebSocketService during login receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), service.get().onBind(null));
        login();
        service.create();
        TestSupport.waitFor(() -> SdkUiManager.getInstance().getUnreadCount() == 1);
        // The "am" request carries the uid at position 2; a message pushed to that uid then raises
        // the unread count from 1 to 2.
        assertEquals(uid, server.last("am").optString(2));
        assertTrue(CentreRoutes.push(uid, "{\"msgtype\":\"kefu\",\"content\":\"在吗\"}"));
        TestSupport.waitFor(() -> SdkUiManager.getInstance().getUnreadCount() == 2);
    }

    @Test
    public void pushServiceUnboundBeforeTheHandshakeLeavesNoSocket() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        int open = CentreRoutes.sockets.size();
        // The service is created and unbound at once, and one second later the server must have no
        // more sockets than before.
        Robolectric.buildService(WebSocketService.class).create().unbind();
        Thread.sleep(1000);
        assertEquals(open, CentreRoutes.sockets.size());
    }

    WebView webView() {
        // The web page's WebView is the first child of the page's content frame.
        return (WebView) ((ViewGroup) view("gz_base_title_fl_content")).getChildAt(0);
    }
}
