/*
 * Operations a fragment's host activity provides: toasts, a loading indicator and dialogs, page
 * navigation, account actions such as login and logout, sharing and event reporting. BaseFragment
 * picks up the host as this interface on attach, and the fragments call it for these actions
 * rather than reaching the activity themselves.
 */
package com.melrolor.sdk.api.ui.fragment;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melrolor.sdk.api.ui.adapter.MenuItem;

/**
 * 支持：
 * 1、Activity回调事件
 */

public interface FragmentCallback {
    void showToast(String msg);

    void showToastRes(int strId);

    /**
     * Used in pairs with hideLoading around long work, as the feedback submit does.
     */
    void showLoading();

    void hideLoading();

    void showDialog(String msg);

    void openTextPage(String title, String text);

    void openWebPage(String title, String url, boolean hideBack, boolean hideClose);

    void showImage(String imageUrl);

    void openBindPhone(String tag);

    void confirmExit(int code);

    void sendRealNameResult(String json);

    void openLogPage(String url);

    void openPage(String fragmentTag);

    void setUnreadCount(int unreadCount);

    void openItemPage(MenuItem item);

    /**
     * BaseTitleFragment's close button calls closePage and its back button calls backPage, each
     * with the current fragment.
     */
    void closePage(Fragment f);

    void backPage(Fragment f);

    /**
     * Called after a successful feedback submit to close the current page.
     */
    void finishPage();

    void finishAll();

    void goBack();

    void openFeedback();

    void openRegister();

    void openResetPassword();

    void openDownloads();

    /**
     * Called by the account page's exit button.
     */
    void logout();

    void openLogin();

    /**
     * Called by the logo button of LogoTitleFragment.
     */
    void showCustomerService();

    void openShare();

    void saveToken(String token);

    void share(JSONArray shareData, int position);

    void openExternalUrl(String url);

    boolean openExternalUrl(String url, boolean showToast);

    void openWebPage(String url, boolean isLogin);

    void loginAccount(JSONObject account);

    void weixinLogin(JSONObject account);

    void qqLogin(JSONObject account);

    void reportEvent(String event);
}
