package com.melrolor.group.util;

import com.melrolor.sdk.api.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The md5 of CommonUtils and a time stamp for file names
 */
public class HashUtil {

    /**
     * 32 lowercase hex characters, as CommonUtils.md5
     */
    public static String md5(String text) {
        return CommonUtils.md5(text);
    }

    /**
     * The current time, without ':' so that it can name a file
     */
    public static String getFormattedTime() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CANADA).format(new Date());
    }
}
