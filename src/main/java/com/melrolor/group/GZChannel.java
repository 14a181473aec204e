/*
 * Connects the group channel interface to the SdkUiManager singleton in both directions.
 * Lifecycle, login, pay, exit and role calls from the game go straight to the SDK. attach
 * registers this object as the SDK's listener, so SDK callbacks come back here and are passed on
 * to the ResultListener kept by BaseChannel, each with its own mapping: onSuccessWithData reports
 * login, onLoad a switch of account, onProgress a real-name result, onFail an exit result and
 * onComplete a payment result. Callbacks rely on attach having run first, since the listener field
 * starts out null.
 */
package com.melrolor.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.melrolor.group.base.BaseChannel;
import com.melrolor.sdk.api.listener.SdkListener;
import com.melrolor.sdk.api.ui.SdkUiManager;

import org.json.JSONObject;

public class GZChannel extends BaseChannel implements SdkListener {

    @Override
    public void attach(Activity activity, com.melrolor.group.callback.ResultListener listener) {
        super.attach(activity, listener);
        // super.attach stores the listener before the SDK gets this object, so a callback that
        // fires during the SDK's attach already finds a listener.
        SdkUiManager.getInstance().attach(activity, this);
    }

    @Override
    public void onResume(Activity activity) {
        SdkUiManager.getInstance().onResume(activity);
    }

    @Override
    public void login(Activity activity, JSONObject gameData) {
        SdkUiManager.getInstance().login(activity, gameData);
    }

    @Override
    public void onLogout(Activity activity) {
        SdkUiManager.getInstance().logout();
    }

    @Override
    public void onExit(Activity activity) {
        SdkUiManager.getInstance().exit(activity);
    }

    @Override
    public void onStatusChanged(Activity activity, int status) {
        SdkUiManager.getInstance().onStatusChanged(activity, status);
    }
    @Override
    public void onPay(Activity activity, JSONObject jsonObject) {
        SdkUiManager.getInstance().pay(activity, jsonObject);
    }
    @Override
    public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
        // The activity argument is dropped, because the SDK call takes only the request code,
        // result code and intent.
        SdkUiManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onPause(Activity activity) {
        SdkUiManager.getInstance().pause(activity);
    }
    @Override
    public void onRestart(Activity activity) {
        SdkUiManager.getInstance().restart(activity);
    }
    @Override
    public void onDestroy(Activity activity) {
        SdkUiManager.getInstance().destroy(activity);
        // The SDK is torn down before the base class's destroy step runs.
        super.onDestroy(activity);
    }
    @Override
    public void onSuccessWithData(int action, JSONObject data) {
        getListener().onLoginResult(action, data);
    }

    @Override
    public void onRoleData(int apiType, JSONObject data) {
        // apiType is ignored, and only the data object is passed on to the SDK.
        SdkUiManager.getInstance().sendRoleData(data);
    }

    @Override
    public void onLoad(int resultCode) {
        getListener().onSwitchAccount(resultCode);
    }
    @Override
    public void onProgress(int action, JSONObject data) {
        getListener().onRealNameResult(action, data);
        // An action of -1 only goes to the listener. Any other action also sets the SDK status to
        // 2, after the listener has been told.
        if (action != -1) {
            SdkUiManager.getInstance().setStatus(2);
        }
    }

    @Override
    public void onFail(int resultCode) {
        getListener().onExitResult(resultCode);
    }

    @Override
    public void onComplete(int action, JSONObject data) {
        getListener().onPayResult(action, data);
    }

    @Override
    public void onError(int action, JSONObject data) {
        getListener().onError(action, data);
    }

    @Override
    public void showToast(String message) {
        // Both this class's own messages and the notice from handleResult go through the SDK's
        // message display instead of BaseChannel's Toast.
        SdkUiManager.getInstance().showMessage(message);
    }
    @Override
    public void onExtraData(Activity activity, JSONObject jsonObject) {
        SdkUiManager.getInstance().reportExtra(activity, jsonObject);
    }

    /**
     * Results of the start requests: an offered update opens the update page, a notice is shown
     */
    @Override
    public void handleResult(Activity activity, JSONObject result) {
        // A non-empty download_url takes priority over msg, so a result with both opens the update
        // page and shows no notice. A null result, or one with neither key, does nothing.
        // optString returns an empty string for a missing key, so isEmpty covers both absent and
        // blank values.
        if (result != null && !TextUtils.isEmpty(result.optString("download_url"))) {
            SdkUiManager.getInstance().showUpdate(result);
        } else if (result != null && !TextUtils.isEmpty(result.optString("msg"))) {
            showToast(result.optString("msg"));
        }
    }

    @Override
    public void onStart() {
        SdkUiManager.getInstance().start();
    }
    @Override
    public void onStop() {
        SdkUiManager.getInstance().stop();
    }
}
