/*
 * The public display and load overloads all go through the private display. It records which URL
 * the view now waits for, then hands the work to fetch. fetch runs fetchNow on a pool of three
 * daemon threads and posts the outcome to the main thread. The cache file name is the MD5 of the
 * URL, so display and load share one file per URL. A download is written to a ".part" file and
 * renamed into place only once it is complete.
 */
package com.melrolor.sdk.api.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileUtils;
import com.melrolor.sdk.api.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads remote images into ImageViews. The bytes are fetched off the main thread with OkHttp and
 * kept in the cache folder "img_cache" (display reuses them, load always fetches anew); the
 * bitmap is set on the main thread only if the view still waits for the same URL (views of lists
 * are reused). Placeholder 0 means none. The *.example hosts go to the configured server.
 */
public enum ImageLoader {
    /**
     * The single instance, holding the one client, pool and pending map used by every call.
     */
    DISK;

    /** Receives a fetched bitmap on the main thread, or null when fetching failed. */
    interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * One client is shared by every fetch, so its connection pool is reused.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * At most three downloads run at once, and later ones queue. Daemon threads do not keep the
     * process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "image-loader");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The URL each view waits for (main thread only). */
    private final Map<ImageView, String> pending = new WeakHashMap<>();

    public void display(ImageView view, String url, int placeholderRes) {
        display(view, url, placeholderRes, false, true);
    }

    public void display(ImageView view, String url, int placeholderRes, boolean circle) {
        display(view, url, placeholderRes, circle, true);
    }

    public void load(ImageView view, String url, int placeholderRes) {
        display(view, url, placeholderRes, false, false);
    }

    private void display(final ImageView view, final String url, int placeholderRes, final boolean circle, boolean useCache) {
        if (view == null) return;
        if (placeholderRes != 0) view.setImageResource(placeholderRes);
        // Recorded before the empty check, so an empty URL still takes over the view. A bitmap
        // arriving for its earlier URL then fails the equals test below and is dropped.
        pending.put(view, url);
        if (TextUtils.isEmpty(url)) return;
        fetch(view.getContext(), url, useCache, new Callback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // Example: a recycled row is first given URL A, then URL B. A's bitmap arrives
                // with pending holding B, so it is ignored and A never flashes into B's row.
                if (bitmap == null || !url.equals(pending.get(view))) return;
                if (circle) {
                    // Wraps the same bitmap in a drawable that clips it to a circle.
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
                    drawable.setCircular(true);
                    view.setImageDrawable(drawable);
                } else {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    void fetch(Context context, final String url, final boolean useCache, final Callback callback) {
        // Only the application context reaches the worker, so a queued download does not hold on
        // to an Activity.
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread. The callback is then always posted to the main thread,
                // including when the bitmap is null.
                final Bitmap bitmap = fetchNow(appContext, url, useCache);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap fetchNow(Context context, String url, boolean useCache) {
        // The same URL always maps to the same file, whether it came through display or load.
        File file = new File(FileUtils.getCacheDir(context, "img_cache"), CommonUtils.md5(url));
        // With useCache false the file is downloaded again and replaces any copy already on disk.
        if (!useCache || !file.exists()) {
            Request request = new Request.Builder().url(HttpClient.API.resolve(url)).build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) return null;
                // Bytes go to a ".part" file first, so a failed or partial download never sits
                // under the final name where a later display would decode it.
                File part = new File(file.getPath() + ".part");
                try (FileOutputStream out = new FileOutputStream(part)) {
                    out.write(body.bytes());
                }
                // A failed rename is treated as a failed fetch, and the callback receives null.
                if (!part.renameTo(file)) return null;
            } catch (Exception e) {
                LogUtils.logDebug("图片加载失败：" + url + " " + e);
                return null;
            }
        }
        // decodeFile returns null for bytes it cannot decode, which reaches the callback as a
        // failure.
        return BitmapFactory.decodeFile(file.getPath());
    }
}
