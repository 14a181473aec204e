package com.melrolor.sdk.api.network.download;

import java.io.File;

/**
 * Events of one DownloadTask, implemented by DownloadService. DownloadTask reports through
 * onProgress, onFinish and onError, which hand on to the service's three methods.
 */
public interface DownloadCallback {
    void onFileDownloaded(File file);

    void onDownloadFailed(String errorInfo);

    void onDownloadProgress(long done, long total);

    default void onProgress(long done, long total) {
        onDownloadProgress(done, total);
    }

    default void onFinish(File file) {
        onFileDownloaded(file);
    }

    default void onError(String errorInfo) {
        onDownloadFailed(errorInfo);
    }
}
