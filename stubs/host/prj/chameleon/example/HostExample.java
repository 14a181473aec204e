package prj.chameleon.example;

/*
 * Host example (test scope): does the host framework's part for the channel adapter GuoziChannelAPI under Robolectric,
 * against the stand-ins (host framework in stubs/sdk, server in stubs/host). Run with
 *   mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 * It creates the channel by class name as a host does, fills its channel config, calls initCfg, init, onCreate, login,
 * uploadUserData, buy, getPlayerInfo, logout and exit with a real Activity, and prints each onFinished code and payload.
 * The player's part in the SDK window (register, pay choice, real name, "退出") is played by the small helpers below.
 */

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melrolor.TestSupport;
import com.melrolor.group.api.TYSDK;
import com.melrolor.stub.HostRoutes;
import com.melrolor.stub.StubServer;
import com.ijunhai.sdk.common.util.SdkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.channelapi.SingleSDK;
import prj.chameleon.entity.PayParam;
import prj.chameleon.entity.UserUploadParam;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Last onFinished of each step: step -> {code, payload}. */
    public static final Map<String, Object[]> results = new ConcurrentHashMap<>();
    /** Activities the SDK started, in order (Robolectric does not launch them by itself). */
    public static final List<Activity> windows = new ArrayList<>();

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.get();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SingleSDK channel = createChannel();
        channel.initCfg();
        channel.init(game, false, cb("init"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        channel.onCreate(game);
        channel.onStart(game);
        channel.onResume(game);

        channel.login(game, cb("login"), () -> {
            System.out.println("[host] onAccountLogout");
            results.put("onAccountLogout", new Object[]{0, JSONObject.NULL});
        });
        register("host" + System.currentTimeMillis() % 100000, "pass1234");
        waitFor(() -> results.containsKey("login"));
        System.out.println("[host] server got config " + server.last("aa"));
        System.out.println("[host] server got install " + server.last("ab"));

        for (int type = 1; type <= 3; type++) {
            channel.uploadUserData(game, role(type));
        }
        waitFor(() -> reports(server).size() >= 3);
        for (JSONArray report : reports(server)) {
            System.out.println("[host] server got report " + report);
        }

        PayParam pay = new PayParam();
        pay.orderId = "H" + System.currentTimeMillis();
        pay.roleId = "r1";
        pay.serverId = "s1";
        pay.productName = "60 钻石";
        pay.notifyUrl = "";
        pay.realPayMoney = 600;
        channel.buy(game, pay, cb("buy"));
        waitFor(() -> results.containsKey("buy") || tapText("支付宝"));   // the player picks Alipay, pays nothing
        waitFor(() -> results.containsKey("buy"));
        for (JSONObject exchange : HostRoutes.extraInfo) {
            System.out.println("[host] extra-info exchange " + exchange);
        }

        TYSDK.API.showTrigAntiIndulgence(game, 1);   // the game's anti-indulgence trigger: real-name page
        realName("张三", "110101199001011234");
        channel.getPlayerInfo(game, cb("getPlayerInfo"));

        channel.logout(game, cb("logout"));
        waitFor(() -> results.containsKey("onAccountLogout") || results.containsKey("logout"));

        channel.exit(game, cb("exit"));
        waitFor(() -> tapText("退出"));
        waitFor(() -> results.containsKey("exit"));
        channel.onPause(game);
        channel.onStop(game);
        channel.onDestroy(game);
    }

    private static List<JSONArray> reports(StubServer server) {
        List<JSONArray> reports = new ArrayList<>();
        synchronized (server.received) {
            for (JSONArray request : server.received) {
                if ("ar".equals(request.optString(0))) {
                    reports.add(request);
                }
            }
        }
        return reports;
    }

    /** The host creates the channel by class name and hands it its channel config. */
    public static SingleSDK createChannel() throws Exception {
        results.clear();
        windows.clear();
        TestSupport.finishWindow();
        SingleSDK channel = (SingleSDK) Class.forName("prj.chameleon.guozi.GuoziChannelAPI").newInstance();
        channel.mChannelId = "guozi";
        channel.mGameChannelId = "guozi_demo";
        channel.config.appID = StubServer.get().settings.getProperty("game_id");
        channel.configJson = new JSONObject().put("CPID", "cp_guozi");
        SdkInfo.getInstance().gameId = "9001";
        SdkInfo.getInstance().paySign = "host-pay-sign";
        return channel;
    }

    public static IDispatcherCb cb(String step) {
        return (code, data) -> {
            System.out.println("[host] " + step + " onFinished " + code + " " + data);
            results.put(step, new Object[]{code, data == null ? JSONObject.NULL : data});
        };
    }

    public static UserUploadParam role(int actionType) {
        UserUploadParam p = new UserUploadParam();
        p.actionType = actionType;
        p.serverId = "s1";
        p.roleId = "r1";
        p.roleName = "勇者";
        p.roleLevel = actionType == 3 ? 2 : 1;
        p.vipLevel = 0;
        p.roleCreateTime = System.currentTimeMillis() / 1000;
        return p;
    }

    // ---- the player's part in the SDK window ----

    /** Registers a new account on the login page's register page. */
    public static void register(String user, String pwd) {
        waitFor(() -> view("gz_login_tv_register") != null || view("gz_register_btn_login") != null);
        if (view("gz_register_btn_login") == null) {
            view("gz_login_tv_register").performClick();
            waitFor(() -> view("gz_register_btn_login") != null);
        }
        ((TextView) view("gz_register_et_user")).setText(user);
        ((TextView) view("gz_register_et_pwd")).setText(pwd);
        ((CompoundButton) view("gz_register_cb_ty")).setChecked(true);
        TestSupport.tap(view("gz_register_btn_login"));
    }

    /** Fills and submits the real-name page. */
    public static void realName(String name, String idNumber) {
        waitFor(() -> view("gz_realname_btn_tjrz") != null);
        ((TextView) view("gz_realname_et_realname")).setText(name);
        ((TextView) view("gz_realname_et_realnum")).setText(idNumber);
        TestSupport.tap(view("gz_realname_btn_tjrz"));
        waitFor(() -> view("gz_realname_btn_tjrz") == null);
    }

    /** Idles the main looper and launches what the SDK started until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; front page shows: " + texts());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            pump();
        }
    }

    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("[host] not started: " + next);
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                windows.add(Robolectric.buildActivity(cls, next).setup().get());
            } catch (ClassNotFoundException e) {
                System.out.println("[host] not started: " + next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The top SDK page still open, or null when none is. */
    public static Activity front() {
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (!windows.get(i).isFinishing() && !windows.get(i).isDestroyed()) {
                return windows.get(i);
            }
        }
        return null;
    }

    public static View view(String idName) {
        Activity a = front();
        if (a == null) {
            return null;
        }
        View v = a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
        return v != null && v.isShown() ? v : null;
    }

    /** The shown dialogs (newest first), then the front page. */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (front() != null) {
            roots.add(front().getWindow().getDecorView());
        }
        return roots;
    }

    /** Taps the shown, clickable view whose text is this text; false when no window shows one. */
    public static boolean tapText(String text) {
        for (View root : roots()) {
            View v = find(root, text);
            if (v != null) {
                return v.performClick();
            }
        }
        return false;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown() && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) {
            collect(root, out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
