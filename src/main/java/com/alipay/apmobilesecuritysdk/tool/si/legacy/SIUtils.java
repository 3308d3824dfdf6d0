/*
 * Sends monitor events for three SI stages: init, APK path check and verify. Each event is a
 * string map tagged with an action and reported under UC_SI_MONITOR with the "si" tag. Every
 * reporter swallows any Throwable, so a monitoring failure never reaches the caller.
 */
package com.alipay.apmobilesecuritysdk.tool.si.legacy;

import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;
import com.alipay.alipaysecuritysdk.modules.core.ReportCode;

import java.util.HashMap;

public class SIUtils
{
    public static void onSIInit(int ret, long total_time, long image_time) {
        try {
            HashMap<String, String> arg = new HashMap<String, String>();
            arg.put("action", "init");
            // Concatenating with "" turns the numbers into strings.
            arg.put("ret", ret + "");
            arg.put("total_time", total_time + "");
            arg.put("image_time", image_time + "");

            MonitorReporter.reportMonitor(ReportCode.UC_SI_MONITOR, true, arg, "si");
        } catch (Throwable t) {
        }
    }

    public static void onSIVerifyPathResult(String path) {
        try {
            HashMap<String, String> arg = new HashMap<String, String>();
            arg.put("action", "apkPath");
            // For String arguments, the same concatenation stores the text "null" for a null
            // value, so the map never holds a null.
            arg.put("path", path + "");
            MonitorReporter.reportMonitor(ReportCode.UC_SI_MONITOR, true, arg, "si");
        } catch (Throwable t) {
        }
    }

    /**
     * The type and the two names are recorded together under the "verify" action, in one event per
     * call.
     */
    public static void onSIVerifyResult(String type, String cname, String iname) {
        try {
            HashMap<String, String> arg = new HashMap<String, String>();
            arg.put("action", "verify");
            arg.put("type", type + "");
            arg.put("cname", cname + "");
            arg.put("iname", iname + "");

            MonitorReporter.reportMonitor(ReportCode.UC_SI_MONITOR, true, arg, "si");
        } catch (Throwable t) {
        }
    }
}
