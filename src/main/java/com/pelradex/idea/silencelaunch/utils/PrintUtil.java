package com.pelradex.idea.silencelaunch.utils;

import android.util.Log;

/**
 * 日志输出工具
 */
public class PrintUtil {

    private static final String TAG = "silencelaunch";

    /**
     * 输出一行日志
     *
     * @param msg 内容，可为null
     */
    public static void println(String msg) {
        // Log refuses a null message, and callers may pass one, e.g. an intent without a package.
        Log.d(TAG, String.valueOf(msg));
    }
}
