/*
 * Shows a WebView panel in a full-screen window stacked on an Activity through the WindowManager.
 * The panel is centered, 320dp wide and 30dp shorter than the screen, with a Button placed inside
 * the WebView that closes it. Links with http or https load in the same WebView; any other URL is
 * parsed as an intent URI and started outside, which also closes the panel. Pages can close it by
 * calling JSModel.close(). dismiss removes the window and destroys the WebView, so loadUrl must
 * not be called after it.
 */
package com.melrolor.group.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melrolor.group.util.DeviceInfo;
import com.melrolor.group.util.LogUtil;

import java.net.URISyntaxException;

public class FloatWebView extends FrameLayout {
    private WebView webView;
    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.logDebug("shouldOverrideUrlLoading=====" + url);
            // Both branches return true so the WebView never loads the URL on its own: web URLs
            // are loaded explicitly here, and anything else, such as an intent: URL, goes to
            // startExternalIntent.
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                startExternalIntent(activity, url);
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.logDebug("onPageStarted=====" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.logDebug("onPageFinished=====" + url);
        }


        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // The request fields are read only on Lollipop and later, and the error description is
            // added only from Marshmallow on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String errResp = "" + request.getMethod() + "===" + request.getUrl().toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    errResp += "***ERR***" + error.getDescription().toString();
                }
                LogUtil.logDebug(errResp);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so the page is not shown rather than
            // continuing.
            handler.cancel();
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        // Replaces the page alert with a native dialog; returning true tells the WebView the alert
        // is handled, and since the dialog cannot be cancelled the page waits until OK confirms
        // the result.
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.show();
            return true;
        }
    };

    public FloatWebView(Activity activity) {
        super(activity);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.activity = activity;

        webView = new WebView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        // CookieManager is shared by the whole app, so cookies are accepted for every WebView, not
        // only this one.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Exposes JsModel to page scripts as JSModel; only its @JavascriptInterface methods are
        // callable.
        webView.addJavascriptInterface(new JsModel(), "JSModel");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);


        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(DeviceInfo.dpToPx(getResources(), 320), DeviceInfo.getScreenHeight(getContext()) - DeviceInfo.dpToPx(getResources(), 30));
        panelParams.gravity = Gravity.CENTER;

        addView(webView, panelParams);

        Button button = new Button(activity);
        button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        button.setText("");
        webView.addView(button);

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // The decor view's token ties this window to the activity, so the activity's window must
        // already be attached.
        layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

        windowManager.addView(this, layoutParams);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Clearing windowManager makes a second call fail inside the try, where the error is only
     * printed.
     */
    public void dismiss() {
        try {
            windowManager.removeViewImmediate(this);
            windowManager = null;
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JS object "JSModel": lets the web page close the panel
     */
    public class JsModel {
        @JavascriptInterface
        public void close() {
            // Bridge calls arrive on a WebView background thread, so the close is posted to this
            // view's UI thread before the window is touched.
            post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    /**
     * If no activity can handle the parsed intent, a toast is shown, the panel stays open and
     * false is returned.
     */
    private boolean startExternalIntent(Activity context, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intent.resolveActivity(context.getApplicationContext().getPackageManager()) == null) {
                Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG).show();
                return false;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With component and selector cleared and BROWSABLE added, the intent reaches only
            // activities that match by action, data and categories and accept browser links.
            intent.setComponent(null);
            intent.setSelector(null);
            // Request code 0; the panel closes once the intent is sent, while a malformed URL
            // instead shows a toast with the URL and returns false.
            context.startActivityIfNeeded(intent, 0);
            dismiss();
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), "" + url, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
