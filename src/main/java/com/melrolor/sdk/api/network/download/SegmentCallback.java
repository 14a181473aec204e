/*
 * Receives the HTTP response for one segment and writes its body into the target file through a
 * memory-mapped region. The region starts at the segment's start plus the bytes already written,
 * so a resumed segment continues where it stopped. After each buffer it raises the entity's
 * written count and saves the entity, stops early if the call was cancelled, and reports progress
 * each time the whole percentage rises. Subclasses supply onProgress and onComplete; failures and
 * early exits call neither.
 */
package com.melrolor.sdk.api.network.download;

import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.util.FileUtils;
import com.melrolor.sdk.api.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class SegmentCallback implements Callback {

    /**
     * The segment being written, changed in place as bytes arrive.
     */
    private DownloadEntity entity;

    SegmentCallback(DownloadEntity entity) {
        this.entity = entity;
    }

    /**
     * Network failures are ignored here, so neither subclass hook runs for them.
     */
    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) {
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            // A missing entity or URL ends the callback without touching the file.
            if (entity == null || TextUtils.isEmpty(entity.getUrl())) {
                Log.e("DownloadRunnable", "下载出错----mEntity == null");
                return;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return;
            }
            is = responseBody.byteStream();

            if (TextUtils.isEmpty(entity.getFilePath())) {
                return;
            }
            File file = new File(entity.getFilePath());
            // Mode "rw" creates the file if it does not exist yet.
            raf = new RandomAccessFile(file, "rw");
            FileChannel channelOut = raf.getChannel();
            // Map a memory-mapped file for the write from the `start` position
            raf.seek(entity.getStart() + entity.getDownloaded());
            MappedByteBuffer mappedBuffer;
            // map() sizes the file up to the end of its region: one segment at a time, so none cuts off another's
            synchronized (SegmentCallback.class) {
                // The mapped region holds exactly contentLength bytes from the resume offset, so
                // the body is expected to be just the bytes this segment still lacks.
                mappedBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE, entity.getStart() + entity.getDownloaded(), responseBody.contentLength());
            }
            // Reads in 20 KB chunks.
            byte[] buffer = new byte[1024 * 20];
            int len;
            // record adds up the bytes since the last onProgress call, so each report passes the
            // increment rather than the running total.
            int record = 0;
            long total = responseBody.contentLength();

            float percent = 0.00f;
            int intPercent;
            // Starts at 1, so the first report comes once 2% is reached.
            int lastPercent = 1;
            while ((len = is.read(buffer)) != -1) {
                mappedBuffer.put(buffer, 0, len);
                entity.setDownloaded(entity.getDownloaded() + len);

                // Saves the entity after every chunk, so an interrupted download can resume from
                // the stored count.
                FileUtils.saveTaskInfo(entity);
                //判断当前是否已经暂停了

                if (call != null && call.isCanceled()) {
                    // A cancelled call stops after the current chunk has been written and saved;
                    // onComplete is not called.
                    mappedBuffer.flip();
                    LogUtils.logDebug("" + entity.toString());
                    return;
                }
                try {
                    // The ratio is rounded to two decimals with US symbols, so parseFloat reads
                    // the decimal point; e.g. 3072 of 100000 bytes gives "0.03", so intPercent is
                    // 3.
                    percent = Float.parseFloat(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US))
                            .format(entity.getDownloaded() / (float) total));
                    intPercent = (int) (100 * percent);
                    record += len;
                    // report only when the whole percentage has grown
                    if (intPercent > lastPercent) {
                        // Passes the bytes since the last report and the whole file's length.
                        onProgress(record, entity.getTotal());
                        lastPercent = intPercent;
                        record = 0;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            mappedBuffer.flip();
            LogUtils.logDebug("子线程下载完成" + entity.toString());
            // Reached only when the stream ends normally, with the target file's path.
            onComplete(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, the early returns included.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected abstract void onProgress(long progress, long total);

    protected abstract void onComplete(String path);
}
