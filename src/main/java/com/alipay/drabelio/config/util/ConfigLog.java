/*
 * Debug-only logging helpers that prefix each tag with "ConfigLog_" and pass it to
 * android.util.Log. Every method first checks isDebug() and returns without logging when it is
 * false.
 */
package com.alipay.drabelio.config.util;

import android.util.Log;

public class ConfigLog {

    /**
     * Compile-time switch for all output here; set to false, every method returns before reaching
     * Log.
     */
    private static final boolean IS_DEBUG = false;

    private static boolean isDebug() {
        return IS_DEBUG;
    }

    public static void d(String tag, String msg) {
        if (!isDebug()) {
            return;
        }
        Log.d("ConfigLog_" + tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!isDebug()) {
            return;
        }
        Log.w("ConfigLog_" + tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        if (!isDebug()) {
            return;
        }
        Log.e("ConfigLog_" + tag, msg, e);
    }

    public static void e(String tag, Exception e) {
        if (!isDebug()) {
            return;
        }
        Log.e("ConfigLog_" + tag, "", e);
    }

    public static void e(String tag, String msg) {
        if (!isDebug()) {
            return;
        }
        Log.e("ConfigLog_" + tag, msg);
    }
}
