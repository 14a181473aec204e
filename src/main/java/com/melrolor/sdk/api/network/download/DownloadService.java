/*
 * Android service that downloads APK packages one at a time, queues further requests and announces
 * each state change by broadcast. onStartCommand passes each DownloadModel to startDownload, which
 * either starts a DownloadTask or queues, unqueues or cancels the request. The task reports back
 * through the DownloadCallback methods, which post messages to the handler. On the handler's
 * thread, progress is forwarded, finished files are checked and installed, and the next queued
 * model starts. currentTask, downloading and pendingModels make up the shared state. The service
 * stops itself when the queue empties, unless keep-alive mode was requested.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.ApkInstaller;
import com.melrolor.sdk.api.util.FileUtils;
import com.melrolor.sdk.api.util.LogUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadService extends Service implements DownloadCallback, Runnable {

    /**
     * Set together with downloading in startDownload and cleared together in clearCurrentTask, so
     * it is non-null only while a download runs.
     */
    private DownloadTask currentTask;
    private boolean downloading;
    private ArrayList<DownloadModel> pendingModels = new ArrayList<>();

    private boolean keepAlive;

    /**
     * Message codes: 1 carries an int percent, 2 the downloaded File, 3 the failed package name.
     * Messages arriving after the current task was cleared are dropped.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (currentTask == null) return;
            if (msg.obj == null) return;
            if (msg.what == 1) {
                sendStatusBroadcast(3, currentTask.getModel().getPackageName(), ((int) msg.obj));
            } else if (msg.what == 2) {
                File file = (File) msg.obj;
                // An invalid file is deleted and reported as failed (6). A valid one has its task
                // record removed and is reported as done (5) at 100. The next download starts
                // before installation, so the queue keeps moving while the installer runs.
                boolean validApk = ApkInstaller.isValidApk(getApplicationContext(), file);
                if (!validApk) {
                    file.delete();
                    sendStatusBroadcast(6, currentTask.getModel().getPackageName(), 0);
                    clearCurrentTask();
                    startNextTask();
                    return;
                }
                FileUtils.deleteTask(currentTask.getModel().getPackageName());
                sendStatusBroadcast(5, currentTask.getModel().getPackageName(), 100);
                clearCurrentTask();
                startNextTask();
                ApkInstaller.install(getApplicationContext(), file);
            } else if (msg.what == 3) {
                sendStatusBroadcast(6, (String) msg.obj, 0);
                clearCurrentTask();
                startNextTask();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int serviceType = intent.getIntExtra("SERVICE_TYPE", 0);
            // Type 2 sets keepAlive once and runs run() on a new thread, which stops the service
            // only if nothing is downloading at that moment. keepAlive stays true afterwards, so
            // startNextTask no longer stops the service.
            if (serviceType == 2) {//持续运行
                if (!keepAlive) {
                    keepAlive = true;
                    new Thread(this).start();
                }
                return super.onStartCommand(intent, flags, startId);
            }
            DownloadModel model = intent.getParcelableExtra("DOWNLOAD_MODEL");
            if (model == null) {
                return super.onStartCommand(intent, flags, startId);
            }
            // Requests without a package name are ignored, because the package name is the key
            // used to match running and queued downloads.
            if (TextUtils.isEmpty(model.getPackageName())) {
                return super.onStartCommand(intent, flags, startId);
            }
            startDownload(model);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Repeating a request toggles it. The running package is cancelled, a queued one is removed
     * (4), and any other package is queued (1). For example, tapping package B twice while A
     * downloads queues B and then unqueues it.
     */
    private synchronized void startDownload(DownloadModel model) {
        if (downloading && currentTask != null) {//如果正在下载
            if (model.getPackageName().equals(currentTask.getModel().getPackageName())) {
                cancelDownload(model.getPackageName());
            } else {
                //如果已经存在在等待下载列表中,则移除
                if (removePendingTask(model.getPackageName())) {
                    sendStatusBroadcast(4, model.getPackageName(), 0);
                } else {
                    //加入等待下载列表
                    pendingModels.add(model);
                    sendStatusBroadcast(1, model.getPackageName(), 0);
                }
            }
            return;
        }

        downloading = true;
        sendStatusBroadcast(2, model.getPackageName(), 0);
        currentTask = new DownloadTask(model, this);
        currentTask.start();
    }

    //取消下载
    private void cancelDownload(String packageName) {
        if (currentTask != null) {
            currentTask.stop();
            sendStatusBroadcast(4, packageName, 0);
            clearCurrentTask();
        }
        startNextTask();
    }

    private void clearCurrentTask() {
        currentTask = null;
        downloading = false;
    }

    private void startNextTask() {
        if (pendingModels.size() > 0) {
            // If a download is still active, the head stays queued. Otherwise startDownload begins
            // it at once, and only then is it removed from the list.
            if (downloading) return;
            startDownload(pendingModels.get(0));
            pendingModels.remove(0);
        } else {
            if (!keepAlive) stopSelf();
        }
    }

    private boolean removePendingTask(String packageName) {
        // Removes only the first match and returns immediately, because continuing the for-each
        // after remove would throw ConcurrentModificationException.
        for (DownloadModel model : pendingModels) {
            if (model.getPackageName().equals(packageName)) {
                pendingModels.remove(model);
                return true;
            }
        }
        return false;
    }

    private void sendStatusBroadcast(int type, String packageName, int progress) {
        Intent intent = new Intent();
        intent.putExtra("KEY_DOWNLOAD_TYPE", type);
        // The package name travels under the KEY_DOWNLOAD_URL extra, and receivers read it under
        // that key.
        intent.putExtra("KEY_DOWNLOAD_URL", packageName);
        intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress);
        intent.setAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Drops queued messages so no handler work touches the service after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onFileDownloaded(File file) {
        // Callbacks that arrive after a cancel, when currentTask is null, are ignored.
        if (currentTask == null) return;
        Message message = handler.obtainMessage();
        message.what = 2;
        message.obj = file;
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadFailed(String errorInfo) {
        if (currentTask == null) return;
        //----发送错误通知---
        Message message = handler.obtainMessage();
        message.what = 3;
        // The package name is captured now, because by the time the handler runs, currentTask
        // could point elsewhere.
        message.obj = currentTask.getModel().getPackageName();
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadProgress(long done, long total) {
        if (currentTask == null) return;
        try {
            // Locale.US keeps the decimal separator a dot so parseFloat can read the formatted
            // ratio. For example, 1234 of 5000 gives 0.2468, formatted as "0.25", which yields
            // progress 25. A formatted value that cannot be parsed sends no progress message.
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            float f = Float.parseFloat(df.format((float) done / total)) * 100;
            int progress = (int) f;
            Message message = handler.obtainMessage();
            message.what = 1;
            message.obj = progress;
            handler.sendMessage(message);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (!downloading) {
            //退出服务
            LogUtils.logDebug("------停止了保存日志-------");
            stopSelf();
        }
    }
}
