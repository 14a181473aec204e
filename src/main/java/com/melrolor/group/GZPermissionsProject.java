/*
 * Extends PermissionChannel to check the permissions from getPermissions() and ask for any that
 * are missing. One request code, 77, is shared by the runtime permission request and the app
 * settings page. onRequestPermissionsResult picks the first denied permission and shows either a
 * rationale dialog or a settings dialog. Returning from settings runs hasPermissions again, unless
 * the inherited finished flag is set. When nothing is missing, the inherited requestPermissions
 * carries the flow on. The network retry dialog here gives the retry back to the caller through
 * its callback.
 */
package com.melrolor.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.melrolor.group.callback.ResultCallback;
import com.melrolor.group.permission.PermissionChannel;
import com.melrolor.sdk.api.ui.SdkUiManager;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.ui.view.MessageInfo;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.LogUtils;

/**
 * 权限处理类
 */
public class GZPermissionsProject extends PermissionChannel {

    /**
     * 判断是否拥有某些权限，缺少时发起申请
     */
    @Override
    protected boolean hasPermissions(Activity activity) {
        // On API 23 and up, the first missing permission triggers a request for the whole array
        // under code 77 and returns false, and the answer arrives in onRequestPermissionsResult.
        // The check depends on the app's target SDK: ActivityCompat for targets of 23 and above,
        // and PermissionChecker for older targets, which also takes app-op state into account.
        String[] permissions = getPermissions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0
            int targetSdkVersion = getTargetSdkVersion(activity.getApplicationContext());
            for (String per : permissions) {
                if (targetSdkVersion >= Build.VERSION_CODES.M) {//android6.0及以上获取权限判断方式:ActivityCompat.checkSelfPermission
                    if (ActivityCompat.checkSelfPermission(activity, per) != PackageManager.PERMISSION_GRANTED) {
                        LogUtils.logDebug("请求权限-targetSdkVersion大于22--------" + per);
                        ActivityCompat.requestPermissions(activity, permissions, 77);
                        return false;
                    }
                } else {
                    if (PermissionChecker.checkSelfPermission(activity, per)
                            != PermissionChecker.PERMISSION_GRANTED) {
                        LogUtils.logDebug("请求权限-targetSdkVersion小于23--------" + per);
                        ActivityCompat.requestPermissions(activity, permissions, 77);
                        return false;
                    }
                }
            }
        }
        // Reached below API 23, or when every permission is already held. Only then does
        // requestPermissions run and true get returned.
        requestPermissions(activity, permissions);
        return true;
    }

    private int getTargetSdkVersion(Context context) {
        try {
            // 获取应用信息
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                return packageInfo.applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns 0 when the package info can't be read. That value is below M, so hasPermissions
        // then takes the PermissionChecker path.
        return 0;
    }

    /**
     * Walks grantResults by index, so permissions must have at least as many entries. Returns the
     * name of the first entry that is not granted, or null when all were granted, and logs each
     * grant along the way. Example: permissions {A, B} with results {GRANTED, DENIED} logs A and
     * returns B.
     */
    private String findFirstDenied(String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            } else {
                LogUtils.logDebug(permissions[i] + "授权成功");
            }
        }
        return null;
    }

    @Override
    public void checkPermissions(Activity activity, String[] permissions) {
        // Up to API 29 (Q), the inherited check is skipped entirely while READ_PHONE_STATE is not
        // granted. From API 30 on, it always runs.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
            if(ActivityCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }
        super.checkPermissions(activity, permissions);
    }

    /**
     * Used when the system still allows asking again. The right button runs hasPermissions again,
     * which requests the full getPermissions() list. The left button falls back to
     * checkPermissions with only the denied permission.
     */
    private void showRationaleDialog(final Activity activity, final String[] permissions) {
        new MessageDialog(activity, new MessageInfo(
                activity.getString(CommonUtils.getStringId(activity, "gz_dialog_msg_title_wxts")),
                activity.getString(CommonUtils.getStringId(activity, "gz_permissions_no_authorization_msg")),
                activity.getString(CommonUtils.getStringId(activity, "gz_permissions_ext")),
                activity.getString(CommonUtils.getStringId(activity, "gz_permissions_set"))),
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onLeftClick(View v) {
                        checkPermissions(activity, permissions);
                    }

                    @Override
                    public void onRightClick(View v) {
                        hasPermissions(activity);
                    }
                }).show();
    }

    /**
     * Used when the system will no longer show its prompt, so the right button opens the app's
     * settings page instead of asking again. It shows the same texts as the rationale dialog.
     */
    private void showSettingsDialog(final Activity activity, final String[] permissions) {
        new MessageDialog(activity, new MessageInfo(
                activity.getString(CommonUtils.getStringId(activity, "gz_dialog_msg_title_wxts")),
                activity.getString(CommonUtils.getStringId(activity, "gz_permissions_no_authorization_msg")),
                activity.getString(CommonUtils.getStringId(activity, "gz_permissions_ext")),
                activity.getString(CommonUtils.getStringId(activity, "gz_permissions_set"))),
                new MessageDialog.ButtonListener() {
                    @Override
                    public void onLeftClick(View v) {
                        checkPermissions(activity, permissions);
                    }

                    @Override
                    public void onRightClick(View v) {
                        openAppSettings(activity, permissions);
                    }
                }).show();
    }

    private void openAppSettings(Activity activity, String[] permissions) {
        try {
            // The package name is read back through PackageManager. A lookup failure, or a failure
            // to start settings, lands in the catch, which falls back to checkPermissions with the
            // denied permission.
            String packageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // 获取应用详细信息页面的 URI
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            // Started with code 77, so onActivityResult recognises the return from settings and
            // checks again.
            activity.startActivityForResult(intent, 77);
        } catch (Exception e) {
            e.printStackTrace();
            checkPermissions(activity, permissions);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        // The check is skipped once the inherited finished flag is set, so a late return from
        // settings does not restart a completed flow.
        if (requestCode == 77 && !finished) {
            hasPermissions(activity);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        LogUtils.logDebug("onRequestPermissionsResult----" + requestCode + permissions.length + "|" + grantResults.length);
        if (requestCode == 77) {
            // Android delivers empty arrays when the request is cancelled, and that case goes to
            // the else branch.
            if (grantResults.length > 0 && permissions.length > 0) {
                String denied = findFirstDenied(permissions, grantResults);
                LogUtils.logDebug("onRequestPermissionsResult---permiss---" + denied);
                // Everything granted: continue with requestPermissions, the same step
                // hasPermissions takes when nothing is missing.
                if(denied == null){
                    requestPermissions(activity, permissions);
                }else{
                // Only the first denied permission is carried into either dialog.
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, which leads to the settings route.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, denied)) {
                    showRationaleDialog(activity, new String[]{denied});
                    //用户禁止且点击“以后不再询问”时才能进入设置手动开启页面
                } else {
                    showSettingsDialog(activity, new String[]{denied});
                }
                }
            } else {
                // With an empty permission list nothing is pending, so the flow moves on.
                // Otherwise the empty result is only logged and no new request is made.
                if (getPermissions().length == 0) {
                    requestPermissions(activity, permissions);
                } else {
                    LogUtils.logDebug("onRequestPermissionsResult---重复申请授权---");
                }

            }
        }
    }


    @Override
    protected void showRetryDialog(final Activity activity, final ResultCallback callback) {
        MessageInfo info = new MessageInfo("温馨提示",
                "请检查您的网络连接是否正常后再点击重试，如果还有问题，请联系客服。",
                "重试", "客服");
        info.setDismissOnClick(false);
        new MessageDialog(activity, info, new MessageDialog.ButtonListener() {
            @Override
            public void onLeftClick(View v) {
                // A retry is signalled by calling onSuccess with null, and the caller decides what
                // to run again.
                callback.onSuccess(null);
            }

            @Override
            public void onRightClick(View v) {
                SdkUiManager.getInstance().contactService();
            }
        }).show();
    }


}
