/*
 * Shows an app update prompt built from a JSON string and lets the user install an already
 * downloaded APK, start a download through DownloadService, or dismiss the prompt or copy the
 * link. initData parses the JSON, closes the page when data is missing or bad, stores versionName,
 * downloadUrl and the force flag (as the cancel button's tag), and registers UpdateReceiver.
 * onContentClick acts on that state, while the receiver turns download broadcasts into button text
 * and bar progress until onDestroy unregisters it. Both initData and onContentClick look up the
 * local file by downloadUrl plus versionName.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.ApkInstaller;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends LogoTitleFragment {
    private TextView titleView;
    private TextView contentView;

    private Button cancelButton;
    private Button updateButton;

    private ProgressBar progressBar;

    /**
     * Null means no receiver is registered.
     */
    private UpdateReceiver receiver;
    private String versionName;
    private String downloadUrl;

    public static UpdateFragment newInstance(String data) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_UPDATE_DATA", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_update");

        titleView = view.findViewById(getIdRes("gz_update_tv_title"));
        contentView = view.findViewById(getIdRes("gz_update_tv_content"));

        cancelButton = view.findViewById(getIdRes("gz_update_btn_cancel"));
        updateButton = view.findViewById(getIdRes("gz_update_btn_update"));
        progressBar = view.findViewById(getIdRes("gz_update_pb"));

        cancelButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        return view;
    }

    @Override
    protected void onContentClick(int viewId) {
        // Either field is still null when parsing failed before reading it; in that case clicks do
        // nothing.
        if (downloadUrl == null || versionName == null) {
            return;
        }
        // The tag holds the force_update value stored in initData; 1 turns the cancel button into
        // a copy-link button instead of a close button.
        int forceUpdate = (Integer) cancelButton.getTag();
        if (viewId == getIdRes("gz_update_btn_cancel")) {
            // With a forced update, cancel never closes the page; it copies the download address
            // to the clipboard and tells the user.
            if (forceUpdate == 1) {
                CommonUtils.copyToClipboard(getActivity().getApplicationContext(), downloadUrl);
                if (listener != null) {
                    listener.showToast("已复制游戏下载地址，可在游览器打开下载");
                }
            } else {
                if (listener != null) {
                    listener.closePage(this);
                }
            }
        } else if (viewId == getIdRes("gz_update_btn_update")) {
            // Uses the same key as initData, so the file checked here is the one that decided the
            // install label.
            File file = FileUtils.getDownloadFile(getActivity().getApplicationContext(), downloadUrl + versionName);
            // A null file means no download location was available, so the user is pointed to
            // downloading in a browser.
            if (file == null) {
                if (listener != null) {
                    listener.showToast("请复制下载地址在游览器中打开下载");
                }
            } else if (file.exists() && ApkInstaller.canInstall(getActivity().getApplicationContext(), file)) {
                ApkInstaller.install(getActivity().getApplicationContext(), file);
            } else {
                // The model carries the URL in the package-name slot and the version in extra,
                // with a fixed task id of 1 and the path resolved above as the target.
                DownloadModel model = new DownloadModel();
                model.setTaskId(1);
                model.setPackageName(downloadUrl);
                model.setExtra(versionName);
                model.setFilePath(file.getPath());

                // Starting the service with the model is the only way this fragment begins a
                // download; the UI then changes only through UpdateReceiver.
                Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
                downloadIntent.putExtra("SERVICE_TYPE", 0);
                downloadIntent.putExtra("DOWNLOAD_MODEL", model);
                getActivity().startService(downloadIntent);
            }
        }
    }

    @Override
    protected void initData() {
        String updateString = getArguments().getString("KEY_UPDATE_DATA");
        // Missing or empty data means there is nothing to offer, so the page closes without
        // showing a prompt.
        if (TextUtils.isEmpty(updateString)) {
            // 不显示更新提示
            if (listener != null) {
                listener.closePage(this);
            }
            return;
        }
        try {
            JSONObject object = new JSONObject(updateString);
            // getInt and getString throw JSONException when a key is missing, which lands in the
            // catch and closes the page.
            int forceUpdate = object.getInt("force_update");
            versionName = object.getString("version");
            downloadUrl = object.getString("download_url");
            // An empty URL or version also closes the page, so later code can rely on both being
            // non-empty.
            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(versionName)) {
                // 不显示更新提示
                if (listener != null) {
                    listener.closePage(this);
                }
                return;
            }
            // The flag is kept on the button's tag so onContentClick can read it back; only the
            // value 1 changes the cancel label.
            cancelButton.setTag(forceUpdate);
            if (forceUpdate == 1) {
                // 强制更新
                cancelButton.setText(getStringRes("gz_fragment_update_fzxzdz"));
            }

            titleView.setText("发现新版本 v" + versionName);
            contentView.setText(object.getString("update_content"));

            // If the APK for this URL and version is already present and installable, the update
            // button shows the install label instead of the download label.
            File file = FileUtils.getDownloadFile(getActivity().getApplicationContext(), downloadUrl + versionName);
            if (file != null && file.exists() && ApkInstaller.canInstall(getActivity().getApplicationContext(), file)) {
                updateButton.setText(getStringRes("gz_fragment_update_ljaz"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // 不显示更新提示
            if (listener != null) {
                listener.closePage(this);
            }
        }
        // Reached after successful parsing and after a JSON error, but not after either of the two
        // early returns.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        receiver = new UpdateReceiver();
        // From API 33 a receiver can be registered with an export flag; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiver stays null when initData returned early, so there is nothing to unregister
        // then.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Maps download state codes from broadcast extras onto the update button's label and the
     * progress bar.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored until the views have been created.
            if (intent == null || updateButton == null || progressBar == null) {
                return;
            }
            // A missing type reads as 0 and is dropped, and codes outside 1 to 6 fall through
            // every branch without effect.
            int downloadType = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0);
            if (downloadType == 0) {
                return;
            }
            // Progress is used only for type 3, as a percentage for both the bar and the label;
            // for example 42 sets the bar to 42 and the label to end in "42%".
            int progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0);
            if (downloadType == 1) {
                //排队中
                updateButton.setText("等待中");
            } else if (downloadType == 2) {
                //连接中
                updateButton.setText("连接中");
            } else if (downloadType == 3) {
                //下载中
                progressBar.setProgress(progress);
                updateButton.setText("已下载" + ":" + progress + "%");
            } else if (downloadType == 4) {
                //暂停
                updateButton.setText("继续");
            } else if (downloadType == 5) {
                //安装
                progressBar.setProgress(100);
                // Completion fills the bar and reuses the install label that initData shows for an
                // already downloaded file.
                updateButton.setText(getStringRes("gz_fragment_update_ljaz"));
            } else if (downloadType == 6) {
                //失败
                updateButton.setText("重试");
            }
        }
    }
}
