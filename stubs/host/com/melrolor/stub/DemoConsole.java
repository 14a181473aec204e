package com.melrolor.stub;

/*
 * Demo start (the host's part): runs the demo game (MainActivity) under Robolectric against the stand-in server
 * and lets a person use it from standard input. After each command it runs the main looper, waits for the network,
 * starts the activities the app asked for, closes the finished ones, and prints the texts of the screen: the top-most
 * activity's window and every window above it (dialogs, floats), and new toasts.
 * Commands: click <text or id name> | type <id name or hint> <text> | back | show | quit
 * Start: mvn -B -q test-compile exec:java   (see README.md)
 */

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.group.demo.MainActivity;
import com.melrolor.sdk.api.network.socket.WebSocketService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DemoConsole {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true,
            StandardCharsets.UTF_8);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ServiceController<WebSocketService> push;
    private int startId;
    private final Map<String, String> smsShown = new HashMap<>();
    private String lastToast;

    /** The app's and Robolectric's log goes to a file, so that the console shows the screen only. */
    public static void main(String[] args) throws java.io.IOException {
        PrintStream console = System.out;
        java.io.File log = new java.io.File(System.getProperty("java.io.tmpdir"), "gz-demo-console.log");
        System.setErr(new PrintStream(new java.io.FileOutputStream(log), true, "UTF-8"));
        console.println("(starting the demo game; log: " + log + ")");
        Result result = new JUnitCore().run(DemoConsole.class);
        for (Failure failure : result.getFailures()) {
            console.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        push = Robolectric.buildService(WebSocketService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), push.get().onBind(null));
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        requestCodes.add(-1);
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1].trim() : "";
            try {
                switch (parts[0]) {
                    case "quit":
                        out.println("bye");
                        return;
                    case "show":
                        break;
                    case "click":
                        click(arg);
                        break;
                    case "type":
                        type(arg);
                        break;
                    case "back":
                        back();
                        break;
                    default:
                        out.println("commands: click <text or id name> | type <id name or hint> <text> | back | show | quit");
                        continue;
                }
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            settle();
            show();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper until it is idle and no request is in flight, starting and closing activities. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        long quiet = System.currentTimeMillis();
        while (!stack.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean changed = startActivities() | startServices() | closeFinished();
            if (changed || busy()) {
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet > 300) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if (name.startsWith("OkHttp http") && !socketReader(t) || name.startsWith("stub-server") && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The push socket's reader: an OkHttp call thread that stays in the web socket's read loop. */
    private static boolean socketReader(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("okhttp3.internal.ws.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the services the app asked for, one instance each, creates the push service once it is bound and
     * destroys it once unbound, readying a new one for the next bind.
     */
    private boolean startServices() throws ClassNotFoundException {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(WebSocketService.class.getName())) {
                continue;   // Robolectric records each bind as a start too; binding is handled below
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Each started service keeps its one controller for the whole run. A service that
            // stopped itself is not destroyed here, so the next start reaches the same instance
            // without a new onCreate. Android would destroy it and create a new one.
            service.withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        if (!services.containsValue(push)
                && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
            services.put(WebSocketService.class.getName(), push.create());
            changed = true;
        } else if (services.containsValue(push) && shadowOf(app).getBoundServiceConnections().isEmpty()) {
            services.remove(WebSocketService.class.getName());
            push.unbind().destroy();
            push = Robolectric.buildService(WebSocketService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), push.get().onBind(null));
            changed = true;
        }
        return changed;
    }

    private boolean startActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            ComponentName cn = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            Class<? extends Activity> cls = null;
            try {
                if (cn != null) {
                    cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException e) {
                cls = null;
            }
            // An intent that no class of the app resolves to is only printed and dropped. On
            // Android, it would open the matching activity of another app, or the start would fail
            // with ActivityNotFoundException.
            if (cls == null) {
                out.println("(started outside the app: " + intent + ")");
                continue;
            }
            ActivityController<? extends Activity> prev = stack.get(stack.size() - 1);
            prev.pause();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(next.requestCode);
            prev.stop();
            changed = true;
        }
        return changed;
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            int requestCode = requestCodes.remove(i);
            if (wasTop) {
                c.pause();
            }
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> prev = stack.get(stack.size() - 1);
                if (requestCode >= 0) {
                    ShadowActivity finished = shadowOf(c.get());
                    shadowOf(prev.get()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                prev.restart().resume();
            }
            c.stop().destroy();
            changed = true;
        }
        if (stack.isEmpty()) {
            out.println("(the game has finished)");
        }
        return changed;
    }

    /**
     * The windows to show, bottom first: the top activity's window, its dialogs (even those added before its
     * window) and every window added after it; windows left behind by closed activities are skipped.
     */
    private List<View> windows() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> shown = new ArrayList<>();
        if (stack.isEmpty()) {
            return shown;
        }
        View decor = top().getWindow().getDecorView();
        int from = Math.max(0, views.indexOf(decor));
        if (views.contains(decor)) {
            shown.add(decor);
        }
        for (int i = 0; i < views.size(); i++) {
            View w = views.get(i);
            Activity owner = owner(w);
            boolean left = owner != null && owner != top() && (owner.isFinishing() || owner.isDestroyed());
            if (w != decor && !left && w.getVisibility() == View.VISIBLE && (i >= from || owner == top())) {
                shown.add(w);
            }
        }
        return shown;
    }

    private static Activity owner(View w) {
        Context c = w.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private void show() {
        // the person's phone: the codes the server sent by SMS
        for (Map.Entry<String, String> sms : StubServer.get().codes.entrySet()) {
            if (!sms.getValue().equals(smsShown.put(sms.getKey(), sms.getValue()))) {
                out.println("sms to " + sms.getKey() + ": code " + sms.getValue());
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            out.println("toast: " + toast);
        }
        if (stack.isEmpty()) {
            return;
        }
        out.println("==== " + top().getClass().getSimpleName() + " ====");
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            View w = windows.get(i);
            if (i > 0) {
                out.println("---- " + w.getClass().getSimpleName() + " ----");
            }
            print(w);
        }
        out.println("====");
    }

    private void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String id = idName(v);
            String text = tv.getText() == null ? "" : tv.getText().toString().replace('\n', ' ');
            if (v instanceof EditText) {
                out.println("  field " + (id == null ? "" : "#" + id + " ") + "hint=\"" + tv.getHint() + "\" = \"" + text + "\"");
            } else if (text.length() > 0 || id != null && v.isClickable()) {
                String kind = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ")
                        : v.isClickable() ? "[" : "";
                out.println("  " + kind + text + (kind.equals("[") ? "]" : "") + (id == null ? "" : "  #" + id));
            }
        } else if (v.isClickable() && idName(v) != null && !(v instanceof ViewGroup && hasText((ViewGroup) v))) {
            out.println("  [#" + idName(v) + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }

    private static boolean hasText(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && ((TextView) c).getText().length() > 0
                    || c instanceof ViewGroup && hasText((ViewGroup) c)) {
                return true;
            }
        }
        return false;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private View find(View v, String key, boolean field) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), key, field);
                if (found != null) {
                    return found;
                }
            }
        }
        if (field && !(v instanceof EditText)) {
            return null;
        }
        if (key.equals(idName(v)) || key.equals("#" + idName(v))) {
            return v;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence s = field ? tv.getHint() : tv.getText();
            if (s != null && key.equals(s.toString().trim())) {
                return v;
            }
        }
        return null;
    }

    private View find(String key, boolean field) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), key, field);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no " + (field ? "field" : "view") + " \"" + key + "\" on the screen");
    }

    private void click(String key) {
        View v = find(key, false);
        while (!v.isClickable() && v.getParent() instanceof View) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                return;
            }
            v = (View) parent;
        }
        v.performClick();
    }

    private void type(String arg) {
        String[] parts = arg.split("\\s+", 2);
        EditText field = (EditText) find(parts[0], true);
        field.requestFocus();
        field.setText(parts.length > 1 ? parts[1] : "");
    }

    private static boolean notFocusable(View w) {
        return w.getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0;
    }

    private void back() {
        List<View> windows = windows();
        View w = windows.get(windows.size() - 1);
        for (int i = windows.size() - 1; i > 0 && notFocusable(w); i--) {
            w = windows.get(i - 1);
        }
        // On the activity's own window, back calls onBackPressed directly. It skips the key
        // dispatch that Android sends first through dispatchKeyEvent and onKeyDown. Only the other
        // windows get the key events.
        if (w == top().getWindow().getDecorView()) {
            top().onBackPressed();
        } else {
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }
}
