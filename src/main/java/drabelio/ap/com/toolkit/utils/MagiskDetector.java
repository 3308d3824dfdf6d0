/*
 * Checks the device for traces of a modified system. It looks at fixed filesystem paths, installed
 * package names, environment variable names, system properties and executable busybox paths, and
 * it compares timestamps across three /proc mount files. Each detect method is static, keeps no
 * state and stops at its first hit, so the methods can be called in any order.
 * detectAllMagiskIndicators runs all seven and packs their answers into one bit-flag integer. Only
 * the package check needs a Context.
 */
package drabelio.ap.com.toolkit.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Map;

public class MagiskDetector {

    private static final String TAG = "MagiskDetector";

    /**
     * Paths checked by detectMagiskFiles. A single existing entry, whether a file or a directory,
     * counts as a hit. The order only decides which path ends the scan first.
     */
    private static final String[] MAGISK_FILES = {
            "/sbin/magisk",
            "/sbin/magiskhide",
            "/sbin/magiskpolicy",
            "/sbin/supolicy",
            "/system/xbin/magisk",
            "/system/bin/magisk",
            "/data/adb/magisk",
            "/data/adb/magisk.img",
            "/data/adb/magisk.db",
            "/data/adb/magisk_simple",
            "/data/adb/modules",
            "/data/adb/post-fs-data.d",
            "/data/adb/service.d",
            "/data/adb/system.prop",
            "/cache/magisk.log",
            "/data/magisk.apk",
            "/data/magisk.img",
            "/data/magisk.db",
            "/data/busybox",
            "/data/magisk",
            "/data/magisk_simple",
            "/data/magiskhide",
            "/data/magisk.img",
            "/data/magisk.db",
            "/data/magisk.log",
            "/data/magiskhide.log",
            "/data/magisk.log.bak",
            "/data/magiskhide.log.bak"
    };

    /**
     * Package names looked up through PackageManager by detectMagiskPackages. Being installed is
     * enough; the version and enabled state are ignored.
     */
    private static final String[] MAGISK_PACKAGES = {
            "com.topjohnwu.magisk",
            "com.topjohnwu.magisk.debug",
            "com.topjohnwu.magisk.stub",
            "com.topjohnwu.magisk.installer"
    };

    /**
     * Returns false if any of the three /proc/self files is missing. Otherwise it returns true
     * when their last-modified times are not all equal. File.lastModified gives 0 when the time
     * cannot be read, so two unreadable files compare as equal.
     */
    public static boolean detectMagiskByMount() {
        File procMounts = new File("/proc/self/mounts");
        File procMountinfo = new File("/proc/self/mountinfo");
        File procMountstats = new File("/proc/self/mountstats");
        
        if (!procMounts.exists() || !procMountinfo.exists() || !procMountstats.exists()) {
            return false;
        }
        
        long mountsMtime = procMounts.lastModified();
        long mountinfoMtime = procMountinfo.lastModified();
        long mountstatsMtime = procMountstats.lastModified();
        
        // Times 100, 100, 100 give false; times 100, 100, 200 give true through the second
        // comparison.
        return (mountsMtime != mountinfoMtime) || (mountinfoMtime != mountstatsMtime);
    }

    public static boolean detectMagiskFiles() {
        for (String file : MAGISK_FILES) {
            // File.exists also returns false when access is denied, so a path hidden by
            // permissions counts as absent.
            if (new File(file).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean detectMagiskPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : MAGISK_PACKAGES) {
            try {
                // Only NameNotFoundException is caught, so any other exception reaches the caller.
                // A normal return means the package is installed.
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Package not found, continue
            }
        }
        return false;
    }

    public static boolean detectMagiskMounts() {
        String[] paths = {
                "/sbin/.magisk",
                "/sbin/.core",
                "/sbin/.core/img",
                "/sbin/.core/mirror",
                "/sbin/.core/block",
                "/sbin/.core/img/magisk.img",
                "/sbin/.core/img/.core",
                "/sbin/.core/img/busybox",
                "/sbin/.core/img/magisk"
        };
        
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean detectMagiskEnvironment() {
        // Only the presence of the key matters, so a variable set to an empty string still counts
        // as a hit.
        Map<String, String> env = System.getenv();
        String[] magiskEnvVars = {
                "MAGISKTMP",
                "MAGISK_VER",
                "MAGISK_VER_CODE",
                "ASH_STANDALONE"
        };
        
        for (String envVar : magiskEnvVars) {
            if (env.containsKey(envVar)) {
                return true;
            }
        }
        return false;
    }

    public static boolean detectMagiskProperties() {
        String[] magiskProps = {
                "ro.magisk.version",
                "ro.magisk.versioncode",
                "ro.magisk.full.version",
                "ro.magisk.config",
                "ro.magisk.busybox"
        };
        
        for (String prop : magiskProps) {
            try {
                // A null or empty value, or any exception from the lookup, is treated as the
                // property not being set.
                String value = SystemInfoHelper.getSystemProperty(prop, "");
                if (value != null && !value.isEmpty()) {
                    return true;
                }
            } catch (Exception e) {
                // Property not readable, continue
            }
        }
        return false;
    }

    public static boolean detectBusybox() {
        String[] busyboxPaths = {
                "/sbin/busybox",
                "/system/xbin/busybox",
                "/system/bin/busybox",
                "/data/adb/magisk/busybox",
                "/data/adb/busybox"
        };
        
        for (String path : busyboxPaths) {
            File busybox = new File(path);
            // Unlike the other path checks, the file must also be executable by this process to
            // count.
            if (busybox.exists() && busybox.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every probe runs even after an earlier hit. Found files and busybox together give 2 | 64 =
     * 66, and no hits give 0.
     */
    public static int detectAllMagiskIndicators(Context context) {
        int result = 0;
        
        if (detectMagiskByMount()) result |= 1;
        if (detectMagiskFiles()) result |= 2;
        if (detectMagiskPackages(context)) result |= 4;
        if (detectMagiskMounts()) result |= 8;
        if (detectMagiskEnvironment()) result |= 16;
        if (detectMagiskProperties()) result |= 32;
        if (detectBusybox()) result |= 64;
        
        return result;
    }
}
