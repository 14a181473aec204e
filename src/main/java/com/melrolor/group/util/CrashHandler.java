/*
 * Records uncaught exceptions as text reports, appends them to error.log in the app's cache, and
 * posts the log through ApiClient. init must run first: it keeps the Context, installs this object
 * as the default handler while remembering the previous one, and at once resends any log left from
 * an earlier run. On a crash, uncaughtException builds the report, appends it, uploads the whole
 * file, then passes the exception on to the previous handler. Only a reply whose first element is
 * "0" moves error.log aside, so an unaccepted log is sent again on later runs.
 */
package com.melrolor.group.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.ApiClient;
import com.melrolor.group.net.crypto.AesUtil2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * When null, no report is written and no log file is found, so nothing is uploaded.
     */
    private Context context;
    /**
     * Set on the first crash and cleared only by init, so every later uncaught exception, on any
     * thread, is dropped without reaching defaultHandler.
     */
    private boolean handlingCrash;

    /**
     * Creates the instance lazily on the first call; the method is synchronized, so concurrent
     * first calls still yield one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        handlingCrash = false;
        // Read before replacing it so the earlier handler still gets each crash after it has been
        // logged.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Called with null, so it only sends a log file surviving from a previous crash; without
        // one it returns at once.
        uploadLog(null);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (handlingCrash) {
            return;
        }
        handlingCrash = true;

        e.printStackTrace();

        // handleException returns false on every path, so the previous handler, when there was
        // one, always receives the exception.
        if (!handleException(e) && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Any failure while building, writing or uploading is swallowed so the crash path continues.
     */
    private boolean handleException(Throwable e) {
        if (e == null) {
            return false;
        }
        try {
            String report = buildReport(e);
            if (context == null) {
                return false;
            }
            // Appends, so reports of several crashes gather in one file until an accepted upload
            // moves it.
            writeToFile(report, getLogFile(context), true);
            uploadLog(report);
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * The argument is only a fallback: when error.log holds more than 10 bytes its full text is
     * sent instead, which on the crash path already contains the report just appended.
     */
    private void uploadLog(String logs) {
        final File logFile = getLogFile(context);

        if (null != logFile && logFile.exists() && logFile.length() > 10) {
            LogUtil.logDebug("发现异常，准备上传异常日志");
            logs = readFile(logFile);
        }

        if (TextUtils.isEmpty(logs)) {
            return;
        }
        try {
            // Without ApiClient's URL parameter nothing is sent and the file stays on disk for the
            // next attempt.
            if (ApiClient.API.getUrlParameter() == null) {
                LogUtil.logDebug("异常日志 getURLParameter === null");
                return;
            }
            // The body is a four-element JSON array: an empty string, "2", the log text, and the
            // user ID or "-1" when none is known.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("");
            jsonArray.put("2");
            jsonArray.put(logs);
            String userId = TYSDK.API.getUserID();
            if (null != userId) {
                jsonArray.put(userId);
            } else {
                jsonArray.put("-1");
            }
            LogUtil.logDebug("正在上传异常日志");
            ApiClient.API.post("", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful() && null != response.body()) {
                                String responseStr = response.body().string();
                                if (!TextUtils.isEmpty(responseStr)) {
                                    try {
                                        JSONArray reply = new JSONArray(AesUtil2.decrypt(responseStr));
                                        LogUtil.logDebug("" + reply.toString());
                                        // The reply is decrypted with AesUtil2 and parsed as a
                                        // JSON array; a first element of "0" renames the file to
                                        // "<formatted time>-error.log" in the same folder, so
                                        // getLogFile no longer finds it. Failed calls and other
                                        // replies leave it for resending.
                                        if ("0".equals(reply.optString(0)) && logFile.exists()) {
                                            StringBuffer buffer = new StringBuffer();
                                            File fileNew = new File(logFile.getParent(), buffer.append(HashUtil.getFormattedTime()).append("-error.log").toString());
                                            logFile.renameTo(fileNew);
                                            LogUtil.logDebug("删除了保存的异常文件");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            response.close();
                        }
                    }
                    , jsonArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a Context, the report starts with version name, version code and package, the URL
     * parameter, user info JSON, screen info and the network type with a legend of its codes; then
     * OS release and SDK level, manufacturer, model and the full stack trace follow. A null
     * throwable gives one fixed line.
     */
    private String buildReport(Throwable throwable) {
        StringBuffer report = new StringBuffer();
        if (throwable != null) {
            if (context != null) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    report.append("App Version：" + packageInfo.versionName);
                    report.append("***" + packageInfo.versionCode);
                    report.append("***" + packageInfo.packageName + "\n");

                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package only drops the version line; the rest of the report is
                    // still built.
                    e.printStackTrace();
                }


                report.append("" + ApiClient.API.getUrlParameter() + "\n");

                JSONObject userInfo = TYSDK.API.getUserInfo();
                if (null != userInfo) {
                    report.append("" + userInfo.toString() + "\n");
                }

                report.append(DeviceInfo.getScreenInfo(context));
                report.append("" + DeviceInfo.getNetworkType(context) + "***0：没有网络 1：WIFI网络 2：WAP网络 3：NET网络\n");

            }

            report.append("OS Version：");
            report.append(android.os.Build.VERSION.RELEASE);
            report.append("_");
            report.append(android.os.Build.VERSION.SDK_INT + "\n");

            report.append("Vendor: ");
            report.append(android.os.Build.MANUFACTURER + "\n");

            report.append("Model: ");
            report.append(android.os.Build.MODEL + "\n");

            report.append("");

            final Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            throwable.printStackTrace(printWriter);
            report.append(result);
            report.append("");

        } else {
            report.append("no exception. Throwable is null\n");
        }

        return report.toString();
    }

    /**
     * Prefers the external cache directory and falls back to the internal one, returning null only
     * when there is no Context or neither exists. The log folder is created if needed but
     * error.log is not, so callers check exists().
     */
    private File getLogFile(Context context) {
        File expDir = null;
        if (context != null) {
            expDir = context.getExternalCacheDir();
        }
        if (expDir == null && context != null) {
            expDir = context.getCacheDir();
        }

        if (expDir == null) {
            return null;
        }

        expDir = new File(expDir, "");
        if (!expDir.exists()) {
            expDir.mkdirs();
        }

        expDir = new File(expDir, "log");
        if (!expDir.exists()) {
            expDir.mkdirs();
        }

        expDir = new File(expDir, "error.log");
        return expDir;
    }

    /**
     * Uses the platform default charset; append true adds to the end, false replaces the file.
     * Returns true only after write and flush succeed, false for a null file or an IOException.
     */
    private boolean writeToFile(String log, File file, boolean append) {
        FileOutputStream outStream = null;
        OutputStreamWriter outStreamWriter = null;
        BufferedWriter writer = null;
        try {
            if (file == null) {
                return false;
            }
            outStream = new FileOutputStream(file, append);
            outStreamWriter = new OutputStreamWriter(outStream);
            writer = new BufferedWriter(outStreamWriter);

            writer.write(log);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStreamWriter != null) {
                try {
                    outStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Joins lines with "\n", so a final line break is dropped: "a\nb\n" reads back as "a\nb".
     * Returns null for a null, missing or unreadable file.
     */
    private String readFile(File file) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            if (file == null) {
                return null;
            }
            if (!file.exists()) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = reader.readLine()) != null) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
            return text.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
