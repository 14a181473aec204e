/*
 * Process-wide singleton that the game's activities call into and that BaseActivity calls back
 * with results. It holds the game activity weakly, along with the logged-in user, a logged-out
 * flag, the pending pay order and an unread-message count, and turns calls into GZYXActivity
 * launches with a page name and optional data. A login success shows the float ball on the game
 * activity and binds WebSocketService, whose pushed messages raise the badge count; logout undoes
 * this. Results reach the attached SdkListener through its generic callbacks: login via
 * onSuccessWithData, logout via onLoad, exit via onFail, real name via onProgress and pay via
 * onComplete.
 */
package com.melrolor.sdk.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.melrolor.group.callback.ResultCallback;
import com.melrolor.sdk.api.listener.SdkListener;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.socket.MessageListener;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.api.ui.floatview.FloatLayout;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.sdk.ui.SdkRouter;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game-side entry of the SDK window: opens GZYXActivity on the page a call needs, keeps the
 * float ball on the game activity while logged in, and reports results to the SdkListener.
 */
public class SdkUiManager {

    /**
     * Created lazily by getInstance; only that method is synchronized.
     */
    private static SdkUiManager instance;

    /**
     * Weak, so a destroyed game activity is not kept alive; it starts empty, and the methods that
     * open pages with its value do nothing until an activity is recorded.
     */
    private WeakReference<Activity> gameRef = new WeakReference<>(null);
    /**
     * Null until attach; every result method checks it, so results that arrive before attach are
     * dropped.
     */
    private SdkListener listener;
    private JSONObject user;
    private JSONObject payOrder;
    private int unreadCount;
    /**
     * Set by logout and cleared by a login success; while set, login opens the plain login page
     * instead of auto-login.
     */
    private boolean loggedOut;
    private FloatLayout floatLayout;
    /**
     * Non-null while bound to WebSocketService; bindSocket and unbindSocket use it to bind at most
     * once.
     */
    private ServiceConnection socketConnection;
    /**
     * Main-thread handler; socket messages are posted to it before the badge is touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized SdkUiManager getInstance() {
        if (instance == null) {
            instance = new SdkUiManager();
        }
        return instance;
    }

    /**
     * Must be called before results can reach the game; it is also one of the places that record
     * the game activity.
     */
    public void attach(Activity activity, SdkListener listener) {
        this.gameRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    public SdkListener getListener() {
        return listener;
    }

    /**
     * Records the resumed activity again and shows the float ball if a user is logged in.
     */
    public void onResume(Activity activity) {
        gameRef = new WeakReference<>(activity);
        showFloat(activity);
    }

    /**
     * Opens the SDK window on the login page; it logs in with the newest saved account first
     * unless the player logged out in this session.
     */
    public void login(Activity activity, JSONObject gameData) {
        gameRef = new WeakReference<>(activity);
        // If an SDK window is already open and not finishing, it switches to the login page
        // instead of starting a second window.
        BaseActivity window = BaseActivity.getCurrent();
        if (window != null && !window.isFinishing()) {
            window.openLogin();
            return;
        }
        // E.g. on the first login of a session loggedOut is false, so PAGE_AUTO_LOGIN is sent, and
        // BaseActivity falls back to the login page when no saved account qualifies.
        openPage(activity, loggedOut ? BaseActivity.PAGE_LOGIN : BaseActivity.PAGE_AUTO_LOGIN, null);
    }

    /**
     * Takes the same path as a logout from the SDK window: it clears the user, hides the ball,
     * unbinds the socket and notifies the listener.
     */
    public void logout() {
        onLogout();
    }

    public void exit(Activity activity) {
        openPage(activity, BaseActivity.PAGE_EXIT, null);
    }

    /**
     * Anti-indulgence trigger from the game: the real-name page (status 0 may be skipped, 1 is
     * forced).
     */
    public void onStatusChanged(Activity activity, int status) {
        openPage(activity, BaseActivity.PAGE_REAL_NAME, String.valueOf(status));
    }

    /**
     * The order is kept so BaseActivity can read total_fee for the pay and its result; it stays
     * until the next pay call replaces it.
     */
    public void pay(Activity activity, JSONObject order) {
        payOrder = order;
        openPage(activity, BaseActivity.PAGE_PAY, order == null ? null : order.toString());
    }

    public JSONObject getPayOrder() {
        return payOrder;
    }

    /**
     * Hands the game activity's results on to SdkRouter unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkRouter.dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the float ball but keeps it, so restart can show the same ball again.
     */
    public void pause(Activity activity) {
        if (floatLayout != null) {
            floatLayout.hide();
        }
    }

    public void restart(Activity activity) {
        showFloat(activity);
    }

    /**
     * Removes and drops the ball, unbinds the socket, and forgets the activity only if it is the
     * one recorded, so destroying an older activity after a newer one has resumed keeps the newer
     * one.
     */
    public void destroy(Activity activity) {
        if (floatLayout != null) {
            floatLayout.remove();
            floatLayout = null;
        }
        unbindSocket(activity);
        if (gameRef.get() == activity) {
            gameRef = new WeakReference<>(null);
        }
    }

    /**
     * No-op here, like setStatus, reportExtra, start and stop below.
     */
    public void sendRoleData(JSONObject data) {
    }

    public void setStatus(int status) {
    }

    /**
     * Toasts on the recorded game activity; the message is dropped when none is recorded.
     */
    public void showMessage(String message) {
        Activity activity = gameRef.get();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void reportExtra(Activity activity, JSONObject data) {
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * Uses the recorded game activity as context; openPage does nothing once it is gone.
     */
    public void contactService() {
        openPage(gameRef.get(), BaseActivity.PAGE_SUPPORT, null);
    }

    /**
     * Opens the update page for the info UpdateCallback delivers
     * ({force_update, download_url, update_content, version}).
     */
    public void showUpdate(JSONObject updateInfo) {
        openPage(gameRef.get(), BaseActivity.PAGE_UPDATE, updateInfo == null ? null : updateInfo.toString());
    }

    /**
     * Opens the user centre (the float ball's tap).
     */
    public void openUserCentre() {
        openPage(gameRef.get(), BaseActivity.PAGE_MAIN, null);
    }

    /**
     * Every SDK page opens through here, carrying the page name and data in the extras that
     * BaseActivity.onCreate reads. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
     * or startActivity throws.
     */
    public void openPage(Context context, String page, String data) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GZYXActivity.class);
        intent.putExtra(BaseActivity.EXTRA_PAGE, page);
        if (data != null) {
            intent.putExtra(BaseActivity.EXTRA_DATA, data);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    //------------------------------- results of the SDK window -------------------------------

    public void onLoginSuccess(JSONObject user) {
        // Clears the logged-out flag and the badge count before telling the game of the login with
        // code 0 and the user object.
        this.user = user;
        loggedOut = false;
        unreadCount = 0;
        if (listener != null) {
            listener.onSuccessWithData(0, user);
        }
        // The account record is saved right after this call (LoginCallback.saveAccount), so the
        // user info is fetched once it is there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AccountRequests.fetchUserInfo(new ResultCallback<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray data) {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
            }
        });
        // The float ball and the socket need the game activity; with none recorded, the socket is
        // not bound for this login, while the ball appears on the next onResume.
        Activity activity = gameRef.get();
        if (activity != null) {
            showFloat(activity);
            bindSocket(activity);
        }
    }

    public void onLogout() {
        // Read first because unbindSocket needs an activity for its application context and does
        // nothing when there is none.
        Activity activity = gameRef.get();
        user = null;
        loggedOut = true;
        unreadCount = 0;
        if (floatLayout != null) {
            floatLayout.setBadgeCount(0);
            floatLayout.hide();
        }
        unbindSocket(activity);
        if (listener != null) {
            // onLoad(0) is the logout signal to the game.
            listener.onLoad(0);
        }
    }

    /**
     * Exit results go through onFail: 0 from the exit button, -1 when the exit page is closed.
     */
    public void onExitResult(int code) {
        if (listener != null) {
            listener.onFail(code);
        }
    }

    public void onRealNameResult(JSONObject data) {
        // Marks the cached user as verified and stores the age from the result; BaseActivity
        // passes an empty object when the JSON does not parse, and optString then gives "".
        if (user != null) {
            try {
                user.put("idcard_status", "1");
                user.put("idcard_age", data.optString("age"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onProgress(0, data);
        }
    }

    /**
     * Code -1 marks a failed or cancelled pay, as BaseActivity.onPayFailed sends it.
     */
    public void onPayResult(int code, JSONObject data) {
        if (listener != null) {
            listener.onComplete(code, data);
        }
    }

    //------------------------------- float ball and badge -------------------------------

    public void setUnreadCount(int count) {
        // Stored even when there is no ball, so the count shows when a ball is next created.
        unreadCount = count;
        if (floatLayout != null) {
            floatLayout.setBadgeCount(count);
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public FloatLayout getFloatLayout() {
        return floatLayout;
    }

    /**
     * Only a logged-in user on a game activity gets the ball; SDK windows (BaseActivity) never do.
     * A ball whose context is another activity is removed, and a new one is built for this
     * activity.
     */
    private void showFloat(Activity activity) {
        if (activity == null || user == null || activity instanceof BaseActivity) {
            return;
        }
        if (floatLayout == null || floatLayout.getContext() != activity) {
            if (floatLayout != null) {
                floatLayout.remove();
            }
            floatLayout = new FloatLayout(activity);
            floatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserCentre();
                }
            });
        }
        // Applies the stored count again, so messages counted while the ball was hidden show up.
        floatLayout.setBadgeCount(unreadCount);
        floatLayout.show(activity);
    }

    private void bindSocket(Activity activity) {
        // Binds at most once per login; onLogout and destroy clear the connection.
        if (socketConnection != null) {
            return;
        }
        socketConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the in-process LocalBinder is handled; any other binder leaves the listener
                // unset.
                if (service instanceof WebSocketService.LocalBinder) {
                    ((WebSocketService.LocalBinder) service).setListener(new MessageListener() {
                        @Override
                        public void onMessage(final String json) {
                            // Each pushed message adds one to the badge; the message text itself
                            // is not read here.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setUnreadCount(unreadCount + 1);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // Binds through the application context, so the binding lasts beyond any one activity
            // until unbindSocket; if binding fails, socketConnection is cleared so a later login
            // can try again.
            activity.getApplicationContext().bindService(new Intent(activity, WebSocketService.class), socketConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            socketConnection = null;
        }
    }

    private void unbindSocket(Activity activity) {
        if (socketConnection == null || activity == null) {
            return;
        }
        try {
            activity.getApplicationContext().unbindService(socketConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when unbinding throws, so the next login binds afresh.
        socketConnection = null;
    }
}
