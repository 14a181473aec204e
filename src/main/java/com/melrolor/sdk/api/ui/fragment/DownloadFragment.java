/*
 * Shows a pull-to-refresh list of downloadable games and mirrors download progress sent by
 * DownloadService. Each refresh resets pageIndex and requests page 1. DownloadListCallback builds
 * DownloadModel rows from the response, using local APK files and saved task lists to choose each
 * button label, then fills the adapter. A receiver registered in initData and removed in onDestroy
 * turns progress broadcasts into label changes through updateStatus. Rows are repainted in place
 * only when they are visible.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.util.ApkInstaller;
import com.melrolor.sdk.api.network.download.DownloadEntity;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.adapter.DownloadAdapter;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.FileUtils;

public class DownloadFragment extends BaseTitleFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        DownloadAdapter.DownloadListener {
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private DownloadAdapter adapter;
    private List<DownloadModel> downloadList;
    private DownloadProgressReceiver receiver;

    /**
     * Incremented before each request, so it is 1 while the first page is loading or being
     * handled. Callbacks compare it with 1 to decide whether to clear the list or show the empty
     * view.
     */
    private int pageIndex;

    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_download");
        refreshLayout = view.findViewById(getIdRes("gz_download_srl"));
        listView = view.findViewById(getIdRes("gz_download_lv"));
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light,
                android.R.color.holo_blue_bright);
        return view;
    }

    @Override
    protected void onContentClick(int viewId) {

    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_download_title"));
        downloadList = new ArrayList<>();
        adapter = new DownloadAdapter(downloadList, getActivity(), this);
        listView.setAdapter(adapter);
        // Called before the receiver is registered, so progress broadcasts sent during the first
        // request are not received.
        onRefresh();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        receiver = new DownloadProgressReceiver();
        // The receiver is an inner class that updates downloadList directly. It stays registered
        // until onDestroy unregisters it.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void requestList() {
        // The index is bumped first, so a refresh (which sets it to 0) sends "1".
        pageIndex++;
        JSONArray array = new JSONArray();
        array.put("ax");
        array.put(String.valueOf(pageIndex));
        HttpClient.API.post("https://app.sdk.example", new DownloadListCallback(this, array), array);
    }

    @Override
    public void onRefresh() {
        // The spinner is started explicitly, so a programmatic refresh from initData shows it too.
        // DownloadListCallback.onFinish stops it.
        refreshLayout.setRefreshing(true);
        pageIndex = 0;
        requestList();
    }

    @Override
    public void onDownloadClick(DownloadModel model) {
        // An empty package name means there is nothing to download, so no service is started and
        // only a toast appears.
        if (TextUtils.isEmpty(model.getPackageName())) {
            if (listener != null) {
                listener.showToast("当前游戏暂未开放下载");
            }
            return;
        }

        Intent intent = new Intent(getActivity(), DownloadService.class);
        // Service type 0 and the whole model are passed as extras; DownloadService reads them.
        intent.putExtra("SERVICE_TYPE", 0);
        intent.putExtra("DOWNLOAD_MODEL", model);
        getActivity().startService(intent);
    }

    /**
     * The type codes from the broadcast map to labels: 1 waiting, 2 connecting, 3 progress, 4
     * continue, 5 install, 6 retry. Any other value only triggers the repaint. Type 3 with
     * progress 42 stores 42 and shows "42%". Type 5 resets progress to 0.
     */
    private void updateStatus(int type, String packageName, int progress) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadModel model = downloadList.get(i);
            // The loop does not break after a match, so every row with that package name is
            // updated. A null packageName never matches.
            if (model.getPackageName().equals(packageName)) {
                if (type == 1) {
                    model.setButtonText("等待中");
                } else if (type == 2) {
                    model.setButtonText("连接中");
                } else if (type == 3) {
                    model.setProgress(progress);
                    model.setButtonText(progress + "%");
                } else if (type == 4) {
                    model.setButtonText("继续");
                } else if (type == 5) {
                    model.setProgress(0);
                    model.setButtonText("安装");
                } else if (type == 6) {
                    model.setButtonText("重试");
                }

                // Rows outside the visible range keep the new values in their model and show them
                // on the next bind.
                int first = listView.getFirstVisiblePosition();
                int end = listView.getLastVisiblePosition();
                if (i < first || i > end) {
                    continue;
                }

                // Child views are indexed from the first visible row. For example, with first = 3
                // and i = 5, the child is at index 2. getView then rebinds that existing view in
                // place instead of refreshing the whole list.
                View view = listView.getChildAt(i - first);
                adapter.getView(i, view, listView);
            }
        }
    }

    /**
     * Holds the fragment weakly so a slow list request does not keep it alive; each handler stops
     * once the fragment is gone.
     */
    private static class DownloadListCallback extends AesCallback {
        private WeakReference<DownloadFragment> fragmentRef;

        DownloadListCallback(DownloadFragment fragment, JSONArray array) {
            super(array);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onFinish() {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            DownloadFragment fragment = fragmentRef.get();
            // Runs after the other handlers and stops the spinner started by onRefresh.
            if (fragment.refreshLayout.isRefreshing()) {
                fragment.refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onArray(JSONArray array) {
            try {
                if (fragmentRef == null || fragmentRef.get() == null) {
                    return;
                }

                DownloadFragment fragment = fragmentRef.get();
                // Element 1 is used as an error message when it is present. On the first page, the
                // empty view replaces the list.
                String error = array.optString(1);
                if (!TextUtils.isEmpty(error)) {
                    fragment.listener.showToast(error);
                }
                if (fragment.pageIndex == 1) {
                    fragment.showEmptyView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String msg) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            DownloadFragment fragment = fragmentRef.get();
            if (!TextUtils.isEmpty(msg)) {
                fragment.listener.showToast(msg);
            }
            if (fragment.pageIndex == 1) {
                fragment.showEmptyView();
            }
        }

        @Override
        public Object parseResult(JSONArray array) {
            // Parsing happens in parseResult, before onSuccess, so the rows arrive at showList
            // already built.
            return parseList(array);
        }

        @Override
        public void onSuccess(Object o) {
            ArrayList<DownloadModel> items = (ArrayList<DownloadModel>) o;
            showList(items);
        }

        public ArrayList<DownloadModel> parseList(JSONArray array) {
            ArrayList<DownloadModel> list = new ArrayList<>();
            try {
                // A null or missing element 1 yields an empty list, which showList treats as no
                // data.
                if (!array.isNull(1)) {
                    if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                        return list;
                    }

                    // The application context is taken once and reused for the install checks on
                    // every item.
                    Context context = fragmentRef.get().getActivity().getApplicationContext();
                    JSONArray data = array.getJSONArray(1);
                    for (int i = 0; i < data.length(); i++) {
                        DownloadModel model = new DownloadModel();
                        // Each item is an array of nine strings in a fixed positional order; a
                        // missing position becomes an empty string.
                        JSONArray item = data.getJSONArray(i);
                        model.setIconUrl(item.optString(0));
                        model.setName(item.optString(1));
                        model.setType(item.optString(2));
                        model.setSize(item.optString(3));
                        model.setVersion(item.optString(4));
                        model.setPackageName(item.optString(5));
                        model.setLaunchPath(item.optString(6));
                        model.setExtra(item.optString(7));
                        model.setRemark(item.optString(8));
                        // "下载" is the default label; the checks below may replace it.
                        model.setButtonText("下载");

                        File apkFile = FileUtils.getApkFile(model.getPackageName());
                        if (apkFile != null) {
                            model.setFilePath(apkFile.getPath());
                        }

                        // Label precedence: an installed app wins over a local APK. An installable
                        // APK wins over a partial download.
                        if (!TextUtils.isEmpty(model.getLaunchPath()) && ApkInstaller.isInstalled(context, model.getLaunchPath())) {
                            // 已安装游戏
                            model.setButtonText("打开");
                        } else if (apkFile != null && apkFile.exists()) {
                            // 本地已有安装包文件
                            if (ApkInstaller.canInstall(context, apkFile)) {
                                // 可安装游戏
                                model.setButtonText("安装");
                            } else {
                                // 等待或暂停下载游戏
                                try {
                                    // The progress shown is the sum of completed sizes across all
                                    // saved tasks divided by the first task's total size, rounded
                                    // to two decimals. For example, 250 completed of 1000 gives
                                    // "0.25" and progress 25.
                                    ArrayList<DownloadEntity> entities = FileUtils.loadTaskList(model.getPackageName());
                                    if (entities != null) {
                                        model.setButtonText("继续");
                                        long completedSize = 0;
                                        for (int j = 0; j < entities.size(); j++) {
                                            completedSize += entities.get(j).getCompletedSize();
                                        }
                                        float completedRatio = Float.parseFloat(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format((float) completedSize / entities.get(0).getTotalSize()));
                                        int progress = (int) (completedRatio * 100);
                                        model.setProgress(progress);
                                    } else {
                                        // An APK file with no saved task list is deleted, and the
                                        // row keeps the default download label.
                                        apkFile.delete();
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        list.add(model);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        public void showList(ArrayList<DownloadModel> items) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            DownloadFragment fragment = fragmentRef.get();
            // An empty later page leaves the current list untouched. Only an empty first page
            // shows the empty view.
            if (items.size() <= 0) {
                if (fragment.pageIndex == 1) {
                    fragment.showEmptyView();
                }
                return;
            }

            fragment.hideEmptyView();
            if (fragment.pageIndex == 1) {
                // The first page replaces the list; later pages are appended.
                fragment.downloadList.clear();
            }
            fragment.downloadList.addAll(items);
            fragment.adapter.notifyDataSetChanged();
        }
    }

    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type extra defaults to 0 and is ignored. The package name is read from the
            // "KEY_DOWNLOAD_URL" extra.
            if (intent == null) {
                return;
            }

            int type = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0);
            if (type == 0) {
                return;
            }

            String packageName = intent.getStringExtra("KEY_DOWNLOAD_URL");
            int progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0);
            updateStatus(type, packageName, progress);
        }
    }
}
