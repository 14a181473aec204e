/*
 * Shows diagnostic text in one editable text view. On load, initData fills it with cached ad and
 * config values, device parameters, the URL passed to newInstance, screen info and user info.
 * Three buttons replace that text with the contents of a log file, and a fourth only shows a
 * toast. A tap counter on the remaining button switches debug logging and a log-saving flag file
 * on in stages, and switches the flag off after enough taps.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.CacheStore;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.util.DeviceUtils;
import com.melrolor.sdk.api.util.FileUtils;
import com.melrolor.sdk.api.util.LogUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志秀
 */
public class LogFragment extends BaseTitleFragment {

    /**
     * Stores the URL under the argument key that initData reads back, so instances built with the
     * bare constructor would have no such argument.
     */
    public static LogFragment newInstance(String url) {
        LogFragment instance = new LogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WEB_LOAD_URL", url);
        instance.setArguments(bundle);
        return instance;
    }

    private EditText logView;

    private Button toggleDebugButton;

    private Button logAllButton;

    private Button crashLogButton;

    private Button subLogButton;

    private Button payLogButton;

    /**
     * Counts taps on the toggle button for the life of this fragment instance and is never reset,
     * so the stages below follow one another as the count grows.
     */
    private int clickCount;// 点击次数
    @Override
    protected View createContentView() {
        View rootView = inflateLayout("gz_fragment_log");

        logView = rootView.findViewById(getIdRes("gz_log_tv"));
        toggleDebugButton = rootView.findViewById(getIdRes("gz_log_btn_a"));
        logAllButton = rootView.findViewById(getIdRes("gz_log_btn_b"));
        crashLogButton = rootView.findViewById(getIdRes("gz_log_btn_c"));
        subLogButton = rootView.findViewById(getIdRes("gz_log_btn_d"));
        payLogButton = rootView.findViewById(getIdRes("gz_log_btn_zf"));

        payLogButton.setOnClickListener(this);

        toggleDebugButton.setOnClickListener(this);
        logAllButton.setOnClickListener(this);
        crashLogButton.setOnClickListener(this);
        subLogButton.setOnClickListener(this);
        return rootView;
    }


    @Override
    protected void onContentClick(int viewId) {

        // Taps 1 to 3 do nothing here. Tap 4 enables debug logging. Taps 5 to 8 each set the
        // cached debug key, write "1" to the flag file and show a toast. Taps 9 and 10 do nothing.
        // Tap 11 and every later tap write "0" to the same file.
        if (viewId == getIdRes("gz_log_btn_a")) {
            clickCount++;
            if (clickCount > 10) {
                FileUtils.writeText("0", new File(FileUtils.getLogDir(), ".log_set"), false);
                listener.showToast("已关闭日志保存");
            } else if (8 >= clickCount) {
                if (clickCount > 4) {
                    CacheStore.CACHE.putString("key_debug", "1");
                    // 保存提示内容
                    FileUtils.writeText("1", new File(FileUtils.getLogDir(), ".log_set"), false);
                    listener.showToast("已开启日志保存，继续点击开测试环境");
                } else if (clickCount > 3) {
                    LogUtils.setDebug(true);
                }
            }
            // Runs after every tap on this button, whatever the count.
            logView.setEnabled(true);
        } else if (viewId == getIdRes("gz_log_btn_b")) {
            // Each of the three log buttons reads a whole file into the view, and shows a
            // placeholder message instead when the file text is empty.
            String text = FileUtils.readText(new File(FileUtils.getLogDir(), "log_all.log"));

            if (TextUtils.isEmpty(text)) {
                logView.setText("没有日志");
                return;
            }
            logView.setText(text);
        } else if (viewId == getIdRes("gz_log_btn_c")) {
            String data = FileUtils.readText(FileUtils.getErrorLogFile(getActivity().getApplicationContext()));
            if (TextUtils.isEmpty(data)) {
                logView.setText("没有异常日志");
                return;
            }
            logView.setText(data);
        } else if (viewId == getIdRes("gz_log_btn_d")) {
            String data = FileUtils.readText(new File(FileUtils.getLogDir(), "log_gzyx.log"));
            if (TextUtils.isEmpty(data)) {
                logView.setText("没有果子日志");
                return;
            }
            logView.setText(data);
        } else if (viewId == getIdRes("gz_log_btn_zf")) {
            // This button only shows a toast and reads no file.
            listener.showToast("paylog");
        }
    }

    @Override
    protected void initData() {
        // Any exception, such as a failed device-parameter lookup, is printed and leaves the view
        // without this summary.
        try {
            JSONArray deviceInfo = HttpClient.API.getDeviceParams();
            StringBuffer buffer = new StringBuffer();
            buffer.append("广告ID：" + CacheStore.CACHE.getString("ad_sdk_setting"));
            buffer.append("\n");
            // The device parameter array appears twice in the summary, once after an asterisk and
            // once under its own label.
            buffer.append("*" + deviceInfo.toString());

            buffer.append("\n");
            buffer.append("配置：" + CacheStore.CACHE.getConfig());
            buffer.append("\n");
            buffer.append(getArguments().getString("WEB_LOAD_URL"));
            buffer.append("\n");
            buffer.append("手机参数：" + deviceInfo.toString());
            buffer.append("\n");
            buffer.append(DeviceUtils.getScreenInfo(getActivity()));
            JSONObject userInfo = TYSDK.API.getUserInfo();
            // User info is appended only when present, directly after the screen info with no
            // separating newline.
            if (userInfo != null) {
                buffer.append(userInfo.toString());
            }
            logView.setText(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isWrapHeight() {
        return true;
    }
}
