/*
 * Uploads local image files on a background thread and delivers the joined upload keys on the main
 * thread. doInBackground delegates to uploadImages, while onPostExecute and onProgressUpdate
 * forward to the overridable handleResult and updateProgress hooks, so a subclass can take the
 * result by overriding handleResult.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;

import com.melrolor.sdk.api.network.AccountRequests;

public class ImageUploadTask extends AsyncTask<String[], Integer, String> {

    private Context context;
    public ImageUploadTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String[]... params) {
        return uploadImages(params);
    }

    /**
     * 上传图片，返回以“|”分隔的结果，任一上传失败则返回null
     */
    protected String uploadImages(String[]... params) {
        // Only the first varargs element is read; callers wrap their path array as that single
        // element.
        String[] data = params[0];
        StringBuffer sb = new StringBuffer();
        for (String path : data) {
            File file = new File(path);
            // Files that do not exist are skipped without failing, so if none exist the buffer
            // stays empty and null is returned.
            if (file.exists()) {
                String key = AccountRequests.uploadFile(file);
                if (TextUtils.isEmpty(key)) {
                    return null;
                } else {
                    sb.append(key);
                    sb.append("|");
                }
            }
        }
        if (sb.length() > 0) {
            // Removes the trailing separator: keys "a" and "b" build "a|b|", returned as "a|b".
            return sb.toString().substring(0, sb.toString().length() - 1);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        handleResult(s);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    protected void handleResult(String s) {
        // The base behaviour only calls AsyncTask's own onPostExecute; subclasses override this
        // hook to use the result.
        super.onPostExecute(s);
    }
}
