/*
 * A WebView with JavaScript, cookies and DOM storage turned on, and a JsBridge exposed as
 * "JSModel". For http and https links when a listener is set, and on goBack, exposeBridgeFor
 * re-adds or removes that bridge by URL before the next page loads. Links with other schemes go to
 * the UrlListener. It also holds a thin ProgressView child, hidden by default and reachable
 * through getProgressView.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.fragment.UrlListener;
import com.melrolor.sdk.api.util.DeviceUtils;
import com.melrolor.sdk.api.util.LogUtils;

public class ProgressWebView extends WebView {
    
    private UrlListener bridgeListener;
    private ProgressView progressBar;
    

    public ProgressWebView(Context context, UrlListener bridgeListener) {
        super(context);

        this.bridgeListener = bridgeListener;
        
        progressBar = new ProgressView(context);
        // Full width and 2 dp tall, converted to pixels; it starts at 5 percent and hidden.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dipToPx(getResources(), 2.0F)));
        progressBar.setColor(Color.GREEN);
        progressBar.setProgress(5);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);

        initSettings();
    }
    
    public ProgressView getProgressView() {
        return progressBar;
    }

    private void initSettings() {

        // 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        WebSettings webSettings = getSettings();
        // 支持Js
        webSettings.setJavaScriptEnabled(true);
        // Lets page scripts call window.open without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        
        // 设置支持cookie
        CookieManager cookiem = CookieManager.getInstance();
        // The CookieManager is process-wide, so accepting cookies here affects every WebView in
        // the app.
        cookiem.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setAcceptThirdPartyCookies exists only from Lollipop on, and it is set per WebView.
            cookiem.setAcceptThirdPartyCookies(this, true);
        }
        
        // 页面支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 支持缓存
        webSettings.setAppCacheEnabled(true);

        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // 使得localstorage可用
        webSettings.setDomStorageEnabled(true);
        // 使数据库可用
        webSettings.setDatabaseEnabled(true);

        // Registered for the first page, before any link has gone through exposeBridgeFor.
        addJavascriptInterface(new JsBridge(bridgeListener), "JSModel");
        // The software layer makes the view render without hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        // webClient is a field initializer, which Java runs right after super(context) and before
        // the rest of the constructor, so it is already set here.
        setWebViewClient(webClient);
        
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
    
    /** The bridge is there only for the SDK's own pages, those of the configured server. */
    private void exposeBridgeFor(String url) {
        // A URL keeps the bridge when its resolved form starts with HttpClient.API.resolve of an
        // empty string; any other URL loses it.
        if (HttpClient.API.resolve(url).startsWith(HttpClient.API.resolve(""))) {
            addJavascriptInterface(new JsBridge(bridgeListener), "JSModel");
        } else {
            removeJavascriptInterface("JSModel");
        }
    }

    @Override
    public void goBack() {
        // Going back follows no link, so the bridge is set here for the page gone back to
        WebBackForwardList history = copyBackForwardList();
        // At index 0 there is no earlier entry, so the bridge is left as it is.
        if (history.getCurrentIndex() > 0) {
            exposeBridgeFor(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
        }
        super.goBack();
    }
    
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.logDebug("shouldOverrideUrlLoading=====" + url);
            if (bridgeListener != null) {
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    exposeBridgeFor(url);
                    view.loadUrl(url);
                } else if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                    bridgeListener.openUrl(url, true);
                } else {
                    bridgeListener.openUrl(url, false);
                }
                return true;
            }
            // Without a listener, every URL loads here whatever its scheme, and the bridge is left
            // unchanged.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.logDebug("onPageStarted=====" + url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            LogUtils.logDebug("onPageFinished=====" + url);
        }
        
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getDescription needs Android M; on Lollipop the log has only the method and URL.
                LogUtils.logDebug("加载异常："+request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogUtils.logDebug("加载异常："+request.getMethod() + "===" + request.getUrl().toString());
            }
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error stops the load instead of letting it go on.
            handler.cancel();
        }
    };
    
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });

            builder.show();

            return true;
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            
            LogUtils.logDebug("加载进度" + newProgress);
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                if (newProgress > 5) {
                    progressBar.setProgress(newProgress);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
        
    };
}
