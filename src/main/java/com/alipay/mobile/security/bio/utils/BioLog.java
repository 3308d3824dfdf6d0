/*
 * Thin static wrappers over android.util.Log, one per level and argument shape.
 */
package com.alipay.mobile.security.bio.utils;

import android.util.Log;

/**
 * Log helper of the bio framework. Every line goes to logcat under the given tag, or under "BioLog"
 * when the caller passes none.
 */
public final class BioLog {

    private static final String TAG = "BioLog";

    private BioLog() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", because Log throws on a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        // Logs only the throwable and its stack trace, with no separate message.
        Log.w(tag, t);
    }

    public static void w(Throwable t) {
        Log.w(TAG, t);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        // The message is the throwable's toString, for example "java.io.IOException: timeout",
        // followed by its stack trace.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
