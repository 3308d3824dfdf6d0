/*
 * Turns a monitor event into one line and writes it to logcat at info level. Nothing is queued or
 * sent anywhere else.
 */
package com.alipay.alipaysecuritysdk.modules.core;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Writes each monitor event to the log under the tag "MonitorReporter" as one line:
 * code|result|subType, then key=value for every field in key order, e.g.
 * "UC_SI_MONITOR|1|si|action=init|ret=0".
 */
public class MonitorReporter {

    private static final String TAG = "MonitorReporter";

    public static void reportMonitor(String code, boolean success, Map<String, String> args, String subType) {
        StringBuilder sb = new StringBuilder();
        sb.append(code).append('|').append(success ? "1" : "0").append('|').append(subType);
        if (args != null) {
            // Copying into a TreeMap sorts the keys, so an event prints the same line whatever map
            // type the caller used. A null key in args makes the TreeMap throw, and a null value
            // prints as "null".
            for (Map.Entry<String, String> entry : new TreeMap<>(args).entrySet()) {
                sb.append('|').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        Log.i(TAG, sb.toString());
    }
}
