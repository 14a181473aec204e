/*
 * Static helpers for an Android SDK: a click debounce that keeps its last accepted time in one
 * shared static field, string checks, MD5 hex hashing in which md5Mid16 builds on md5 and
 * bytesToHex, clipboard copy, phone number matching, and date-time formatting that creates new
 * formatters on each call. It also has an activity liveness check and lookups of resource IDs by
 * name in the calling package. The resource lookups return 0 when a name is unknown, and all of
 * them except getAnimId also return 0 after logging any exception through LogUtils.
 */
package com.melrolor.sdk.api.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Time in milliseconds of the last click that isFastClick accepted; it starts at 0, so the
     * first call always passes.
     */
    private static long lastClickTime;

    /**
     * Rejects a click that comes within 400 ms of the last accepted one; rejected clicks do not
     * move lastClickTime, so with a click accepted at 1000, a click at 1300 returns true, and one
     * at 1450 returns false and becomes the new reference. A gap of 0 or less, as on the same
     * millisecond or a clock moved back, counts as accepted.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 400) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean isInvalidString(String str) {
        // The literal text "null" counts as invalid, as do null and the empty string.
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    /**
     * 校验字符串是否包含英文字母
     */
    public static boolean containsLetter(String s) {
        // The whole string must match, so the leading and trailing .* let a single ASCII letter
        // anywhere satisfy it; non-ASCII letters do not count.
        String reg = ".*[a-zA-Z]+.*";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(s);
        return m.matches();
    }

    /**
     * 字符串md5化，算法不可用时返回原字符串
     */
    public static String md5(String password) {
        // Stays null for null or empty input, so callers get null rather than the hash of an empty
        // string.
        String result = null;
        try {
            if (!TextUtils.isEmpty(password)) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // getBytes() encodes with the platform default charset, so the hash of non-ASCII
                // text depends on that charset.
                md5.update(password.getBytes());
                result = bytesToHex(md5.digest());
            }
        } catch (NoSuchAlgorithmException ignored) {
            result = password;
        }
        return result;
    }

    public static String md5Mid16(String msg) {
        String result = md5(msg);
        // An MD5 hex digest is 32 characters, so substring(8, 24) keeps the middle 16; a null from
        // md5 passes through unchanged, as does any result of 24 characters or fewer.
        if (!TextUtils.isEmpty(result) && result.length() > 24) {
            result = result.substring(8, 24);
        }
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder("");
        int b;
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // gives "ff" rather than "ffffffff".
                b = 0xFF & bytes[i];
                // 是整数转成十六进制
                String tmp = Integer.toHexString(b);
                // Values below 16 give a single digit, for example 10 becomes "a", so a leading 0
                // keeps every byte at two characters.
                if (tmp.length() < 2) {
                    md5str.append(0);
                }
                md5str.append(tmp);
            }
            return md5str.toString();
        }
        // Reached only for null or empty input; md5 never gets here, because an MD5 digest is
        // always 16 bytes.
        return null;
    }

    public static void copyToClipboard(Context context, CharSequence msg) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip; "text" is the label of the clip.
        cmb.setPrimaryClip(ClipData.newPlainText("text", msg));
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // Requires exactly 11 characters: a three-character prefix from one of the listed groups,
        // then eight digits, with nothing before or after.
        Pattern pt = Pattern.compile("^((13[0-9])|(14[5,7,9])|(15[^4])|(18[0-9])|(17[0,1,3,5,6,7,8]))\\d{8}$");

        Matcher m = pt.matcher(phoneNumber);
        return m.matches();
    }


     public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String currentDateTime() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.CANADA fixes digits and symbols whatever the device locale.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
        return dft.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Drops the seconds from a "yyyy-MM-dd HH:mm:ss" string; invalid input gives "", and text that
     * does not parse is returned unchanged after its stack trace is printed.
     */
    public static String formatToMinute(String dateTime) {
        try {
            if (isInvalidString(dateTime)) return "";
            SimpleDateFormat dftFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            SimpleDateFormat dftTo = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CANADA);
            Date date = dftFrom.parse(dateTime);
            return dftTo.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    public static boolean isActivityFinished(Activity activity) {
        // A null activity counts as finished, so callers skip UI work on it.
        if (activity == null) {
            return true;
        }
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on
        // isFinishing alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed() || activity.isFinishing();
        } else {
            return activity.isFinishing();
        }
    }

    public static int getLayoutId(Context context, String layoutName) {
        try {
            // getIdentifier returns 0 when no layout of that name exists in the app package, so 0
            // means both "not found" and "lookup failed".
            return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("获取layout资源ID失败" + layoutName);
        }
        return 0;
    }

    public static int getDrawableId(Context context, String drawableId) {
        try {
            return context.getResources().getIdentifier(drawableId, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("获取drawable资源ID失败" + drawableId);
        }
        return 0;
    }

    public static int getStyleId(Context context, String styleId) {
        try {
            return context.getResources().getIdentifier(styleId, "style", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("获取style资源ID失败" + styleId);
        }
        return 0;
    }

    public static int getAnimId(Context context, String animId) {
        // Unlike the other lookups, any exception here reaches the caller.
        return context.getResources().getIdentifier(animId,"anim", context.getPackageName());
    }

    public static int getStringId(Context context, String stringName) {
        try {
            return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("获取string资源ID失败" + stringName);
        }
        return 0;
    }

    public static int getDimenId(Context context, String dimenName) {
        try {
            return context.getResources().getIdentifier(dimenName, "dimen", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("获取color资源ID失败" + dimenName);
        }
        return 0;
    }

    public static int getViewId(Context context, String viewId) {
        try {
            return context.getResources().getIdentifier(viewId, "id", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("获取id资源ID失败" + viewId);
        }
        return 0;
    }
}
