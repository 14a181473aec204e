/*
 * Hosts a ProgressWebView page and forwards its callbacks to the shared page listener. newInstance
 * puts the title, URL and back/close visibility into arguments, and initData applies them and
 * calls loadUrl. loadUrl records currentUrl and, for one login URL prefix, registers a local
 * UrlReceiver that reloads with a URL sent by broadcast. Page messages can arm a
 * confirm-before-close state through onJsonMessage, which the back and close handlers then honor.
 * File chooser results return through onActivityResult into stored callbacks, and onDestroyView
 * tears down the web view and the receiver.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.ui.view.MessageInfo;
import com.melrolor.sdk.api.ui.view.ProgressWebView;
import com.melrolor.sdk.api.util.LogUtils;

public class WebFragment extends BaseTitleFragment implements UrlListener {
    /**
     * Static, so title taps are counted across all instances and never reset here; once past six,
     * every further tap opens the password dialog.
     */
    private static int clickCount = 0;
    private ProgressWebView webView;
    private String currentUrl;
    /**
     * Set when a closeKeFu message of type 1 arrives; while it is non-null, back and close show a
     * dialog instead of leaving.
     */
    private JSONObject pendingCloseData;

    /**
     * Pending callback for the API 21+ file chooser; WebView expects one answer per request, so it
     * is answered once and then cleared.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Read by the pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> fileCallback;
    private UrlReceiver urlReceiver;

    public static WebFragment newInstance(String title, String url, boolean isHideBack, boolean isHideClose) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WEB_TITLE", title);
        bundle.putString("WEB_LOAD_URL", url);
        bundle.putBoolean("WEB_IS_HIDE_BACK", isHideBack);
        bundle.putBoolean("WEB_IS_HIDE_CLOSE", isHideClose);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView() {
        // The fragment passes itself as the UrlListener, so page events arrive at the listener
        // methods below.
        webView = new ProgressWebView(getActivity(), this);
        return webView;
    }

    @Override
    protected void onContentClick(int viewId) {

    }

    @Override
    protected void onBackClick() {
        // An armed close confirmation takes priority over moving back through page history.
        if (pendingCloseData != null) {
            showCloseDialog(pendingCloseData);
        } else {
            // Back moves through the web view's history first and leaves the page only when there
            // is no history left.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackClick();
            }
        }
    }

    @Override
    protected void onCloseClick() {
        if (pendingCloseData != null) {
            showCloseDialog(pendingCloseData);
        } else {
            super.onCloseClick();
        }
    }

    private void showCloseDialog(JSONObject data) {
        // Missing keys in the data object give empty dialog texts through optString.
        MessageInfo info = new MessageInfo(data.optString("title"), data.optString("message"), data.optString("leftButton"), data.optString("rightButton"));
        MessageDialog dialog = new MessageDialog(getActivity(), info, new MessageDialog.ButtonListener() {
            @Override
            public void onRightClick(View view) {
                // Confirming disarms the close state and calls the page's closeKeFu function; the
                // left button changes nothing, so the state stays armed.
                pendingCloseData = null;
                webView.loadUrl("javascript:closeKeFu()");
            }

            @Override
            public void onLeftClick(View view) {

            }
        });
        dialog.show();
    }

    @Override
    protected void onTitleClick() {
        clickCount++;
        // For example, the seventh tap raises clickCount to 7 and shows the dialog, while taps one
        // to six do nothing.
        if (clickCount > 6) {
            final EditText input = new EditText(getActivity());// 输入框
            // 弹出一个对话框，要求输入密码
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("请输入管理员密码").setView(input);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The trimmed input must equal the fixed prefix followed by the key from
                    // HttpClient; a match opens the log page for the URL last loaded.
                    if (input.getText().toString().trim().equals("ADMIN_KEY_PREFIX" + HttpClient.API.getAdminKey())) {
                        listener.openLogPage(currentUrl);
                    }
                }
            }).show();
        }
    }

    @Override
    protected void initData() {
        // Set before the first load so alerts, progress and file choosers from that load go
        // through this client.
        webView.setWebChromeClient(chromeClient);
        Bundle arguments = getArguments();
        setTitle(arguments.getString("WEB_TITLE"));
        if (arguments.getBoolean("WEB_IS_HIDE_BACK", false)) {
            setBackHidden(true);
        }
        if (arguments.getBoolean("WEB_IS_HIDE_CLOSE", false)) {
            setCloseHidden(true);
        }
        loadUrl(arguments.getString("WEB_LOAD_URL"));
    }

    public void loadUrl(String url) {
        // currentUrl changes only when the view exists; the receiver check below runs even without
        // a view.
        if (webView != null) {
            currentUrl = url;
            webView.loadUrl(url);
        }
        // Only this login prefix registers a receiver, and every call with such a URL registers a
        // new one.
        if (!TextUtils.isEmpty(url) && url.startsWith("https://login.sdkhost.example/authLogin/qqWebLogin")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melrolor.sdk.api.ui.fragment.WebFragment");
            urlReceiver = new UrlReceiver();
            // A local broadcast: only this app can send it, on every Android version
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(urlReceiver, filter);
        }
    }

    /**
     * For Android 4.4 and older, we use a file chooser
     */
    private static final int FILECHOOSER_RESULTCODE = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.logDebug("onActivityResult*****" + requestCode + resultCode + data);
        // On API 21+ the result comes under request code 100, the code used in onShowFileChooser;
        // parseResult turns the result into a Uri array or null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (fileChooserCallback == null) {
                    return;
                }
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                // Cleared so a later chooser does not answer an already answered callback.
                fileChooserCallback = null;
            }
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (fileCallback == null) {
                    return;
                }
                Uri result = null;
                // Below API 21 a null intent counts as cancelled, and a result other than
                // RESULT_OK sends null.
                if (data == null) {
                    // Canceled selecting file
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            } else {
                // On older APIs, any other request code shows a failure toast.
                Toast.makeText(getActivity(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The view is destroyed and its reference dropped, so chrome client callbacks that arrive
        // later see null and return early.
        if (webView != null) {
            webView.clearCache(false);
            webView.destroy();
            webView.removeAllViews();
            webView = null;
        }
        if (urlReceiver != null) {
            // Unregistered through the same LocalBroadcastManager it was registered with.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(urlReceiver);
            urlReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Supplies JavaScript alerts, the progress bar and the file chooser for the page.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(null);
            b.setMessage(message);
            // Not cancelable, so the only way out is OK, which confirms the JsResult and lets the
            // page's script continue.
            b.setCancelable(false);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.show();

            // Returning true tells WebView the alert is handled here, so its own dialog is not
            // shown.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (webView == null) {
                return;
            }
            // The bar shows while loading and hides at 100; values of 5 or less leave the previous
            // progress, so 3 keeps the bar visible but unchanged.
            if (newProgress < 100) {
                webView.getProgressView().setVisibility(View.VISIBLE);
                if (newProgress > 5) {
                    webView.getProgressView().setProgress(newProgress);
                }
            } else {
                webView.getProgressView().setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A chooser that is still pending is answered with null first, since WebView waits for
            // one reply per request.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
            fileChooserCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                // Because the activity starts it, the result reaches the activity's
                // onActivityResult rather than this fragment's directly.
                getActivity().startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                // Clearing the callback and returning false tells WebView that no chooser was
                // opened.
                fileChooserCallback = null;
                Toast.makeText(getActivity(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    };

    /**
     * This and the UrlListener methods below forward page events to the listener and do nothing
     * when none is attached.
     */
    @Override
    public void onPageEvent(String url, boolean isLogin) {
        if (listener != null) {
            listener.openWebPage(url, isLogin);
        }
    }

    @Override
    public void onCloseAction() {
        if (listener != null) {
            listener.openBindPhone("1");
        }
    }

    @Override
    public void onShowLoading() {
        if (listener != null) {
            listener.showLoading();
        }
    }

    @Override
    public void onHideLoading() {
        if (listener != null) {
            listener.hideLoading();
        }
    }

    @Override
    public void onNavigate(int unreadCount) {
        if (listener != null) {
            listener.setUnreadCount(unreadCount);
        }
    }

    @Override
    public void onOpenWeb(String title, String url) {
        if (listener != null) {
            listener.openWebPage(title, url, false, true);
        }
    }

    @Override
    public void onRefresh() {
        if (listener != null) {
            listener.goBack();
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.logout();
        }
    }

    @Override
    public void onOpenScheme(String s) {
        if (listener != null) {
            listener.openPage(s);
        }
    }

    @Override
    public void onOpenTarget(String s) {
        if (listener != null) {
            listener.openExternalUrl(s);
        }
    }

    @Override
    public void onSaveData(String s) {
        if (listener != null) {
            listener.showImage(s);
        }
    }

    @Override
    public void onReportEvent(String s) {
        if (listener != null) {
            listener.reportEvent(s);
        }
    }

    @Override
    public void onSendRequest(String payOrderId) {
        if (getActivity() == null) {
            return;
        }
        // The order id is saved only while the fragment is attached to an activity.
        NetworkConfig.savePayOrderId(payOrderId);
    }

    @Override
    public boolean onCheckAction(String url, boolean showToast) {
        if (listener != null) {
            return listener.openExternalUrl(url, showToast);
        }
        // Reports false when no listener is attached to handle the URL.
        return false;
    }

    @Override
    public void openUrl(String url, boolean isAppScheme) {
        // The isAppScheme flag becomes the showToast argument, and the boolean result is dropped.
        onCheckAction(url, isAppScheme);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void onJsonMessage(String data) {
        try {
            JSONObject object = new JSONObject(data);
            // Only the closeKeFu action is read: type "1" arms the close confirmation with its
            // data object, and any other type disarms it. Malformed JSON or a missing key is
            // logged and leaves the state as it was.
            String action = object.getString("action");
            if (action.equals("closeKeFu")) {
                JSONObject dataObject = object.getJSONObject("data");
                String type = dataObject.getString("type");
                if (type.equals("1")) {
                    pendingCloseData = dataObject;
                } else {
                    pendingCloseData = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows loading, then loads the broadcast's WEB_LOAD_URL through loadUrl, which registers
     * another receiver if that URL again has the login prefix.
     */
    private class UrlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (listener != null) {
                listener.showLoading();
            }
            loadUrl(intent.getStringExtra("WEB_LOAD_URL"));
        }
    }
}
