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
    /**
     * Implemented by the host Activity and picked up in BaseFragment.onAttach. Fragments reach the
     * host only through these methods.
     */
    void showToast(String msg);

    void showToastRes(int strId);

    void showLoading();

    void hideLoading();

    void showDialog(String msg);

    void showDialog(String msg, String remark);

    void showConfirmDialog(String msg, String title, boolean closable, boolean showRemindCheck);

    void showImage(String imageUrl);

    void showMessage(String url);

    void showMessageRes(int msgId);

    void openWebView(String url);

    void openUrl(String url);

    void openPage(String fragmentTag);

    void openPageById(int fragmentType);

    void openItemPage(MenuItem item);

    /**
     * BaseTitleFragment's close button calls addPage and its back button calls removePage, each
     * with the current fragment.
     */
    void addPage(Fragment f);

    void removePage(Fragment f);

    void finishPage();

    void finishAll();

    void goBack();

    void showHome();

    void reload();

    void showEmptyView();

    void showNetworkError();

    void logout();

    void openLogin();

    void showCustomerService();

    void clearCache();

    void saveToken(String token);

    void updateList(JSONArray datas, int msgSize);

    void setTitleText(String title);

    boolean getSwitch(String notificationId, boolean defaultValue);

    void setSwitch(String notificationId, boolean isOn);

    void saveUser(JSONObject account);

    void updateUser(JSONObject userInfo);

    void saveUserInfo(JSONObject account);

    void setTag(String tag);
}
