package com.obdafen.hndevice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The current time in the given SimpleDateFormat pattern, for example yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
