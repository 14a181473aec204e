/*
 * Resolves the app's storage folders, reads and writes small text files, compresses images to a
 * size limit, and persists state for downloads split across threads. Download paths are keyed by
 * CommonUtils.md5Mid16 of the URL. The APK is download/<key>.apk, and the folder download/<key>/
 * holds a list file named <key> plus one task file per thread named <key><threadId>. saveTaskInfo
 * writes each thread's task file, and saveTaskList writes the JSON array whose "file" entries
 * point at those files. loadTaskList reads both back and deletes the task folder when parsing
 * throws. getDownloadDir and getExternalDir decide where to store files by probing writability
 * with a test write.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.melrolor.group.context.SdkCore;
import com.melrolor.sdk.api.network.download.DownloadEntity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    // 手机上的文件夹  选择存储
    public static File getStorageDir(){
        // getDownloadDir and getExternalDir both try writing test.txt under this root before they
        // rely on it.
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Returns the "melrolor" folder under external storage and creates it when missing. The result
     * of mkdirs is not checked, so the returned folder may not exist. Returns null only when the
     * storage root is null.
     */
    public static File getAppDir(){
        File sdDir = getStorageDir();
        if (sdDir != null){
            File melrolorDir = new File(sdDir, "melrolor");
            if(!melrolorDir.exists()){
                melrolorDir.mkdirs();
            }
            return melrolorDir;
        }
        return null;
    }

    /**
     * Probes writability by overwriting appDir/test.txt with "1". If that fails, it uses the root
     * of the cache dir taken from SdkCore's context, because getCacheDir with a null name creates
     * no subfolder. The download folder is then made under whichever root was chosen. Returns null
     * only when getAppDir does.
     */
    public static File getDownloadDir(){
        File appDir = getAppDir();
        if (appDir != null){
            // 能写入外部存储时用它，否则用缓存目录
            boolean writeSdcard = writeText("1", new File(appDir, "test.txt"), false);
            File downloadPath;
            if(writeSdcard){
                downloadPath = appDir;
            }else{
                downloadPath = FileUtils.getCacheDir(SdkCore.getInstance.getContext(),null);
            }
            File downloadDir = new File(downloadPath, "download");
            if(!downloadDir.exists()){
                downloadDir.mkdirs();
            }
            return downloadDir;
        }
        return null;
    }

    /**
     * Follows the same pattern as getAppDir: log is created under the app folder when missing, and
     * the result of mkdirs is not checked.
     */
    public static File getLogDir(){
        File appDir = getAppDir();
        if (appDir != null){
            File file = new File(appDir, "log");
            if(!file.exists()){
                file.mkdirs();
            }
            return file;
        }
        return null;
    }

    /**
     * Tries roots in this order: the storage root (only when storage is mounted or not removable),
     * then the app's external files dir, then the internal files dir. It builds melrolor/log under
     * the chosen root and returns log_error.log there without creating the file. A null context
     * limits it to the storage root, and it returns null if that is unavailable.
     */
    public static File getErrorLogFile(Context context) {

        File sdDir = null;
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());   //判断sd卡是否存在
        if (sdCardExist || !Environment.isExternalStorageRemovable()) {//如果SD卡不存在或无法使用，则无法把异常信息写入SD卡
            sdDir = Environment.getExternalStorageDirectory();   //获取跟目录
            if(sdDir == null && context != null){
                sdDir = context.getExternalFilesDir(null);
            }
        }
        if(sdDir == null && context != null){
            sdDir = context.getFilesDir();
        }
        if(sdDir == null){
            return null;
        }
        File filesDir = new File(sdDir, "melrolor");
        if(!filesDir.exists()){
            filesDir.mkdirs();
        }
        File logDir = new File(filesDir,"log");
        if(!logDir.exists()){
            logDir.mkdirs();
        }

        return new File(logDir, "log_error.log");
    }

    // 手机上的文件夹  选择存储
    public static File getExternalDir(Context context){
        // The probe write to test.txt decides between the storage root and the app's external
        // files dir. The latter can be null, and context is only used on that path.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());   //判断sd卡是否存在
        File sdDir;
        if (sdCardExist || !Environment.isExternalStorageRemovable()) {//如果SD卡不存在或无法使用，则无法把异常信息写入SD卡
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // 能写入外部存储根目录时用它，否则用应用的外部文件目录
            boolean writeSdcard = writeText("1", new File(externalStorageDirectory, "test.txt"), false);
            if(writeSdcard){
                sdDir = externalStorageDirectory;
            }else{
                sdDir = context.getExternalFilesDir(null);
            }
        }else{
            sdDir = context.getExternalFilesDir(null);
        }
        return sdDir;
    }


    // 手机上的文件夹  根据目录不同  选择存储
    public static File getCacheDir(Context context, String nameDir){
        // Prefers the external cache dir and falls back to the internal cache when that is null. A
        // null or empty nameDir returns the root itself with no mkdirs; any other name gets a
        // subfolder, created if missing.
        File file = context.getExternalCacheDir();
        if(file == null){
            file = context.getCacheDir();
        }
        File cacheDir;
        if(TextUtils.isEmpty(nameDir)){
            cacheDir = file;
        }else{
            cacheDir = new File(file, nameDir);
            if(!cacheDir.exists()){
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }

    /**
     * 压缩图片
     * @param filePath   源图片路径
     * @param targetFile   目标文件
     * @param targetWidth    预设 宽度
     * @param kb   体积要小于等于预设多少KB
     */
    public static String compressImage(String filePath, File targetFile, int targetWidth, int kb){
        // The first decode reads only the bounds, so width and height are known without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // targetWidth * imageHeight is an int product before the float division. For a 1080x1920
        // image with targetWidth 720: 720*1920/(1.0*1080) = 1280.
        int targetHeight = (int) (targetWidth * imageHeight / (1.0F * imageWidth));
        int sampleSize = 1;
        // sampleSize is the rounded ratio of the shorter side to its target. For a 4000x3000 image
        // with targetWidth 1000, targetHeight is 750 and sampleSize is round(3000/750) = 4. A
        // ratio below 1.5 rounds to 1, which means no downsampling. The decoder rounds
        // inSampleSize down to a power of two, so 3 acts as 2.
        if(imageHeight > targetHeight || imageWidth > targetWidth){
            if(imageWidth > imageHeight){
                sampleSize = Math.round((float)imageHeight/targetHeight);
            }else{
                sampleSize = Math.round((float)imageWidth / targetWidth);
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // filePath must point to a decodable image, because the returned bitmap is compressed
        // without a null check.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        int bfsize = baos.toByteArray().length;
        // Lowers JPEG quality by 5 per pass until the size in whole KB is at most kb, or until
        // quality reaches 1. Integer division counts 2047 bytes as 1 KB. Quality runs 100, 95, ...
        // 5, then 1, so the final output can still exceed kb.
        while(bfsize / 1024 > kb){
            quality = quality - 5;
            quality = Math.max(1, quality);
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            bfsize = baos.toByteArray().length;
            if(quality <= 1){
                break;
            }
        }
        try {
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        BufferedOutputStream bos = null;
        try {
            // Any existing target is deleted and recreated before writing. The path is returned
            // after flush, and null is returned when any step throws IOException.
            if(targetFile.exists()){
                targetFile.delete();
            }
            targetFile.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
            bos.write(baos.toByteArray());
            bos.flush();
            return targetFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 保存数据到文件中
     */
    public static boolean writeText(String text, File filePath, boolean append) {
        // Returns true only when the write and the flush finish without IOException. With append
        // false the file is truncated first, and no newline is added, unlike appendText. The
        // download-folder helpers also use this as their writability probe.
        if (filePath == null) {
            return false;
        }
        boolean written = false;


        FileOutputStream out = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // (filePath, append)append=true,向文件末尾追加内容
            out = new FileOutputStream(filePath, append);
            osw = new OutputStreamWriter(out);
            bw = new BufferedWriter(osw);
            bw.write(text);
            bw.flush();

            // 没有出现异常
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // flush already ran inside the try, so closing the raw stream before its wrappers
            // loses no text. Any IOException from the later closes is only logged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return written;
    }

    /**
     * Returns null when file is null, missing or unreadable. Otherwise it returns all lines joined
     * with their line breaks dropped, so "a\nb" reads back as "ab" and an empty file gives "".
     */
    public static String readText(File file) {
        String res = null;
        if (file == null) {
            return res;
        }
        FileInputStream fis = null;
        BufferedReader br = null;

        try {
            if (!file.exists()) {
                return res;
            }
            StringBuilder result = new StringBuilder();
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            res = result.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Appends text followed by the platform line separator. Returns false for a null file or an
     * IOException during open, write or flush.
     */
    public static boolean appendText(String text, File file){
        boolean flag = false;
        if (file == null) {
            return flag;
        }
        FileOutputStream out = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // (filePath, append)append=true,向文件末尾追加内容
            out = new FileOutputStream(file, true);
            osw = new OutputStreamWriter(out);
            bw = new BufferedWriter(osw);
            bw.write(text);
            bw.newLine();
            bw.flush();

            // 没有出现异常
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }


    // 获取下载文件
    public static File getDownloadFile(Context context, String downloadUrl){
        // Checks the URL first. When getDownloadDir gives null it falls back to
        // externalCacheDir/download, and returns null if there is no external cache. The file name
        // md5Mid16(url)+".apk" matches getApkFile.
        if(TextUtils.isEmpty(downloadUrl)){
            return null;
        }
        File downloadDir = FileUtils.getDownloadDir();
        if(downloadDir == null){
            File cacheDir = context.getExternalCacheDir();
            if(cacheDir == null){
                return null;
            }else{
                downloadDir = new File(cacheDir, "download");
                if(!downloadDir.exists()){
                    downloadDir.mkdirs();
                }
            }
        }
        String md5 = CommonUtils.md5Mid16(downloadUrl);
        String fileName = md5+".apk";
        return new File(downloadDir, fileName);
    }

    // 获取下载的apk文件
    public static File getApkFile(String downloadUrl){
        // Unlike getDownloadFile, this resolves the download dir, including its test.txt probe
        // write, before checking the URL, and it has no cache fallback.
        File downloadDir = FileUtils.getDownloadDir();
        if(downloadDir == null){
            return null;
        }
        if(TextUtils.isEmpty(downloadUrl)){
            return null;
        }
        String md5 = CommonUtils.md5Mid16(downloadUrl);
        String fileName = md5+".apk";
        return new File(downloadDir, fileName);
    }


    // 获取下载任务文件的父文件夹
    public static File getDownloadSubDir(String downloadUrl){
        // Creates download/<md5Mid16(url)>, the folder shared by the list file and every
        // per-thread task file for that URL.
        File downloadDir = FileUtils.getDownloadDir();
        if(downloadDir == null){
            return null;
        }
        if(TextUtils.isEmpty(downloadUrl)){
            return null;
        }
        String md5 = CommonUtils.md5Mid16(downloadUrl);
        File subDir = new File(downloadDir, md5);
        if(!subDir.exists()){
            subDir.mkdirs();
        }
        return subDir;
    }

    // 保存下载任务
    public static void saveTaskList(String downloadUrl, JSONArray index){
        // The list file path is download/<md5>/<md5>, the same path loadTaskInfo reads. index
        // must not be null.
        File downloadSubDir = getDownloadSubDir(downloadUrl);
        if(downloadSubDir == null){
            return;
        }
        String md5 = CommonUtils.md5Mid16(downloadUrl);
        File listFile = new File(downloadSubDir, md5);
        writeText(index.toString(), listFile, false);
    }

    // 保存下载任务
    public static File saveTaskInfo(DownloadEntity downloadEntity){
        // Serializes one thread's range and progress as JSON into download/<key>/<key><threadId>,
        // so thread 2 writes file <key>2. Returns that file, or null when the folder can't be
        // resolved, the write fails, or building the JSON throws. These keys must match the ones
        // loadTaskList reads.
        try {
            JSONObject object = new JSONObject();
            object.put("apk_path", downloadEntity.getApkPath());
            object.put("threadId", downloadEntity.getThreadId());
            object.put("url", downloadEntity.getUrl());
            object.put("contentLength", downloadEntity.getContentLength());
            object.put("start", downloadEntity.getStart());
            object.put("end", downloadEntity.getEnd());
            object.put("progress", downloadEntity.getProgress());

            File downloadSubDir = getDownloadSubDir(downloadEntity.getUrl());
            if(downloadSubDir == null){
                return null;
            }
            String md5 = CommonUtils.md5Mid16(downloadEntity.getUrl());
            File taskFile = new File(downloadSubDir, md5+downloadEntity.getThreadId());
            boolean written = writeText(object.toString(), taskFile, false);
            if(written){
                return taskFile;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    // 读取下载任务
    public static String loadTaskInfo(String downloadUrl){
        // Reads the list file written by saveTaskList, or returns null if it is missing.
        // getDownloadSubDir creates the per-URL folder even when nothing was saved.
        File downloadSubDir = getDownloadSubDir(downloadUrl);
        if(downloadSubDir == null){
            return null;
        }
        String md5 = CommonUtils.md5Mid16(downloadUrl);
        File listFile = new File(downloadSubDir, md5);
        return readText(listFile);
    }

    /**
     * Deletes the list file, then the task files for thread ids 0 to 2, then the folder.
     * File.delete on a folder fails while other files remain in it. Exceptions are logged, not
     * thrown.
     */
    public static void deleteTask(String url) {
        try {
            File downloadSubDir = getDownloadSubDir(url);
            if(downloadSubDir == null){
                return;
            }
            String md5 = CommonUtils.md5Mid16(url);
            new File(downloadSubDir, md5).delete();
            for(int i=0; i<3; i++){
                new File(downloadSubDir, md5+i).delete();
            }
            downloadSubDir.delete();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds one entity from each "file" path in the saved list, skipping entries whose task
     * file is missing or empty. A JSONException from malformed JSON or a missing key falls through
     * to deleteTask, which clears the stored task.
     */
    public static ArrayList<DownloadEntity> loadTaskList(String url) {
        String str = loadTaskInfo(url);
        if(!TextUtils.isEmpty(str)){
            try {
                ArrayList<DownloadEntity> list = new ArrayList<>();
                JSONArray arr = new JSONArray(str);
                for(int i=0; i<arr.length(); i++){
                    JSONObject obj = arr.getJSONObject(i);
                    File file = new File(obj.getString("file"));
                    String taskText = readText(file);
                    if(!TextUtils.isEmpty(taskText)){
                        JSONObject object = new JSONObject(taskText);
                        // Constructor arguments follow the order apk_path, url, start, end,
                        // threadId, progress, contentLength, which is not the order saveTaskInfo
                        // writes the keys.
                        DownloadEntity downloadEntity = new DownloadEntity(
                                object.getString("apk_path"),
                                object.getString("url"),
                                object.getLong("start"),
                                object.getLong("end"),
                                object.getInt("threadId"),
                                object.getLong("progress"),
                                object.getLong("contentLength")
                        );
                        list.add(downloadEntity);
                    }
                }
                // Three matches thread ids 0 to 2, the ones deleteTask clears. Any other count
                // returns null but leaves the files in place, unlike the JSONException path.
                if(list.size() == 3){
                    return list;
                }else{
                    return null;
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            deleteTask(url);
        }
        return null;
    }
}
