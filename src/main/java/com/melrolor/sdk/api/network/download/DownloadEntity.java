/*
 * Plain mutable record of one download segment, handed to SegmentCallback, which advances
 * downloaded as bytes are written and saves the record through FileUtils.saveTaskInfo after each
 * chunk. Several getters return the same field under different names: the path through two, the
 * written count through four and the file length through three.
 */
package com.melrolor.sdk.api.network.download;

/**
 * One byte-range segment of a download: the target file, the URL, the inclusive range start-end,
 * the segment number, the bytes already written and the whole file's length.
 */
public class DownloadEntity {
    private String apkPath;
    private String url;
    private long start;
    private long end;
    private int threadId;
    /**
     * Bytes of this segment already written, counted from start; start + downloaded is the file
     * offset of the next write, e.g. start 1000 and downloaded 200 resume at 1200.
     */
    private long downloaded;
    /**
     * Length of the whole file, not of this segment; SegmentCallback passes it as the total in
     * progress reports.
     */
    private long total;

    public DownloadEntity(String apkPath, String url, long start, long end, int threadId, long downloaded, long total) {
        this.apkPath = apkPath;
        this.url = url;
        this.start = start;
        this.end = end;
        this.threadId = threadId;
        this.downloaded = downloaded;
        this.total = total;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getFilePath() {
        return apkPath;
    }

    public String getUrl() {
        return url;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getDownloadedLength() {
        return downloaded;
    }

    public long getCompletedSize() {
        return downloaded;
    }

    public long getProgress() {
        return downloaded;
    }

    /**
     * Not synchronized; SegmentCallback calls it on the OkHttp callback thread after each buffer.
     */
    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getTotal() {
        return total;
    }

    public long getTotalSize() {
        return total;
    }

    public long getContentLength() {
        return total;
    }

    @Override
    public String toString() {
        return "DownloadEntity{threadId=" + threadId + ", start=" + start + ", end=" + end
                + ", downloaded=" + downloaded + ", total=" + total + ", url=" + url + "}";
    }
}
