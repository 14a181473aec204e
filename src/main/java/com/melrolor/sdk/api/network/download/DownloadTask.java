/*
 * Downloads one file in three parallel byte ranges and reports progress and the result through a
 * DownloadCallback. start() asks for the total length on a background AsyncTask, then
 * startSegments() either resumes the segments FileUtils saved under this package name or splits
 * the length into three new ranges, saves each and enqueues a range request for it. Progress from
 * every segment is summed into downloadedLength, and the file goes to onFinish once the third
 * segment completes. After an error the callback is set to null, which silences every later event;
 * stop() cancels the queued calls.
 */
package com.melrolor.sdk.api.network.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.ui.adapter.DownloadModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melrolor.sdk.api.util.FileUtils;

public class DownloadTask {

    private DownloadModel model;
    private DownloadCallback callback;
    private boolean running;
    /**
     * Byte count from the length request; startSegments divides it into ranges and the first
     * progress report uses it as the total.
     */
    private long totalLength;
    //当前下载的大小
    private long downloadedLength;
    /**
     * Counts segments that finished with a path; reaching 3 ends the download, so startSegments
     * resets it before each new round.
     */
    private int completedSegments;
    /**
     * Holds the queued range calls so stop() can cancel them; stop() also clears it.
     */
    private ArrayList<Call> calls = new ArrayList<>(3);

    public DownloadTask(DownloadModel model, DownloadCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    public DownloadModel getModel() {
        return model;
    }

    /**
     * Without a callback nothing starts. Segments begin only if stop() was not called while the
     * length request ran.
     */
    public void start() {
        if (callback == null) return;
        if (model == null) {
            callback.onError(null);
            callback = null;
            return;
        }
        running = true;
        //获取文件总长度
        new AsyncTask<String, Void, Long>() {
            @Override
            protected Long doInBackground(String... strings) {
                try {
                    ResponseBody body = OkHttpEngine.OKHTTP.executeRequest(strings[0]).body();
                    if (body == null) return null;
                    long contentLength = body.contentLength();
                    body.close();
                    // A length of -1 means the response gave no length, so no ranges can be
                    // computed and the download fails.
                    if (contentLength <= -1) {
                        return null;
                    }
                    return contentLength;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Long aLong) {
                super.onPostExecute(aLong);
                if (callback == null) return;
                if (aLong == null) {
                    callback.onError(null);
                    callback = null;
                    return;
                }
                totalLength = aLong;
                if (running) startSegments();
            }
        }.execute(model.getPackageName());
    }

    public void stop() {
        running = false;
        if (calls == null) return;
        for (Call call : calls) {
            if (call == null) continue;
            call.cancel();
        }
        calls.clear();
        Log.d("d", "调用了停止下载---");
    }

    public void startSegments() {
        completedSegments = 0;
        downloadedLength = 0;
        // Saved segments are keyed by the same value start() sends as the request URL.
        final ArrayList<DownloadEntity> array = FileUtils.loadTaskList(model.getPackageName());
        // A saved list is used only while the partly written file still exists; otherwise the
        // stale list is deleted and three fresh segments are planned.
        if (array != null) {
            File file = new File(model.getFilePath());
            if (file.exists()) {
                for (int i = 0; i < array.size(); i++) {
                    // Adds the bytes each saved segment already wrote, so the first progress
                    // report starts where the last run stopped.
                    downloadedLength += array.get(i).getDownloadedLength();
                    startSegment(array.get(i));
                }
                return;
            } else {
                FileUtils.deleteTask(model.getPackageName());
            }
        }

        JSONArray index = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Example with totalLength 10: partLength is 3, giving ranges 0–2, 3–5 and 6–9; the
            // last range runs to totalLength - 1 so it takes the remainder of the integer
            // division.
            long partLength = totalLength / 3;
            long start = partLength * i;
            long end = (i == 2 ? totalLength - 1 : start + partLength - 1);
            DownloadEntity task = new DownloadEntity(model.getFilePath(), model.getPackageName(), start, end, i, 0L, totalLength);
            try {
                File entity = FileUtils.saveTaskInfo(task);
                // Only segments whose info file was saved enter the index, which is what a later
                // startSegments reads back to resume.
                if (entity != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("threadId", i);
                    jsonObject.put("file", entity.getPath());
                    index.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startSegment(task);
        }

        FileUtils.saveTaskList(model.getPackageName(), index);
    }

    private void startSegment(DownloadEntity entity) {
        if (callback == null) return;
        try {
            callback.onProgress(downloadedLength, totalLength);
            // The range begins at start plus the bytes this segment already has, so a fresh
            // segment asks for start..end and a resumed one skips what it wrote.
            Call call = OkHttpEngine.OKHTTP.enqueueRangeRequest(entity.getUrl(), entity.getStart() + entity.getDownloadedLength(), entity.getEnd(), new SegmentCallback(entity) {
                @Override
                protected void onProgress(long delta, long total) {
                    if (callback == null) return;
                    if (!running) return;
                    // delta is the bytes this segment received since its last report; summing
                    // across the three gives the overall count.
                    downloadedLength += delta;
                    callback.onProgress(downloadedLength, total);
                }

                @Override
                protected void onComplete(String path) {
                    if (callback == null) return;
                    if (!running) return;
                    // An empty path marks a failed segment; stop() cancels the other two before
                    // the error is reported.
                    if (TextUtils.isEmpty(path)) {
                        //下载失败
                        stop();
                        callback.onError(null);
                        callback = null;
                        return;
                    }
                    completedSegments++;
                    if (completedSegments == 3) {

                        // The path given by the third finishing segment is the file handed to
                        // onFinish.
                        File file = new File(path);
                        if (file.exists()) {
                            callback.onFinish(file);
                        } else {
                            callback.onError(null);
                            callback = null;
                        }
                    }
                }
            });

            // A null call means the request could not be queued, so the whole download is stopped
            // and failed.
            if (call == null) {
                stop();
                callback.onError(null);
                callback = null;
            } else {
                calls.add(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            callback.onError(null);
            callback = null;
        }


    }
}
