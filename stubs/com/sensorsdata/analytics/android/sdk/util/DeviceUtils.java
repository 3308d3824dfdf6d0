// Stand-in for the analytics SDK's DeviceUtils: brand and HarmonyOS version read from the real Build values and system properties.
package com.sensorsdata.analytics.android.sdk.util;

import android.os.Build;

import java.lang.reflect.Method;

public class DeviceUtils {

    public static String getBrand() {
        return Build.BRAND;
    }

    /** The HarmonyOS version from the system property HarmonyOS sets, or "" elsewhere. */
    public static String getHarmonyOSVersion() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String version = (String) get.invoke(null, "hw_sc.build.platform.version");
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }
}
