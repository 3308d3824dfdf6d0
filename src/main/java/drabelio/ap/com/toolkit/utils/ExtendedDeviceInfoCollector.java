/*
 * Gathers device, identity, storage, network, battery and integrity signals into flat string maps
 * keyed by field name, with nested details packed by joinFields as "key:value|key:value". Each
 * public collect method builds and returns its own LinkedHashMap, so keys keep insertion order,
 * and a missing permission, absent file or failed call leaves a flag key or no key instead of
 * throwing. collectSystemFileMatrix first stats fixed paths, then writes statvfs results into the
 * same map, and only then runs the risk checks, which read those entries back through parseFields.
 * collectAllFast and collectAllSlow pass each collector through collectWithTiming, which logs
 * duration and contents and turns any throwable into an empty map. collectAll merges both groups,
 * so a key produced by both keeps the slow group's value.
 */
package drabelio.ap.com.toolkit.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.system.StructStatVfs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展设备信息采集器
 *
 * 采集维度:
 * - Vendor Settings（厂商设置项）
 * - 蓝牙信息 - Android 12+ 需要 BLUETOOTH_CONNECT 权限，优雅降级
 * - 电话号码 - 需要 READ_PHONE_STATE 权限，优雅降级
 * - 系统账户 - 需要 GET_ACCOUNTS 权限，优雅降级
 * - SOC_SERIAL
 * - 网络接口信息
 * - 系统文件矩阵（stat/statvfs）及风险指标
 * - 启动次数（SystemProperties）
 * - /dev/__properties__ 文件信息
 * - OAID - ContentProvider + 厂商反射
 * - 电池高级信息
 * - Android ID 校验
 * - 挂载信息
 *
 * 缺少权限时均优雅降级（try-catch 或权限检查），不会因权限缺失导致崩溃。
 */
public class ExtendedDeviceInfoCollector {

    private static final String TAG = "ExtDeviceInfo";

    /**
     * Application context shared by every collector; it may be null, and each method that needs it
     * then returns an empty map (or null for the OAID helpers).
     */
    private final Context mContext;

    /**
     * Keeps the application context instead of the one passed in, so the collector does not hold a
     * shorter-lived context such as an activity; a null argument is accepted and stored as null.
     */
    public ExtendedDeviceInfoCollector(Context context) {
        this.mContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Returns false when there is no context, so callers treat a missing context the same as a
     * denied permission and take their "perm_denied" branch.
     */
    private boolean hasPermission(String permission) {
        if (mContext == null) return false;
        return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ============================================================
    // Vendor Settings（厂商设置项）- 不需要权限
    // ============================================================

    public Map<String, String> collectVendorSettings() {
        // Only settings with a non-empty value are stored, under "vendor_" plus the setting name;
        // an absent or empty setting adds no key at all.
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;

        String[] keys = {
            "mi_health_id",
            "gcbooster_uuid",
            "key_mqs_uuid",
            "ad_aaid"
        };

        // Each key is read in its own try, so a failure on one setting is logged and the loop
        // moves on to the next.
        for (String key : keys) {
            try {
                String val = android.provider.Settings.Global.getString(
                        mContext.getContentResolver(), key);
                if (!TextUtils.isEmpty(val)) {
                    result.put("vendor_" + key, val);
                }
            } catch (Exception e) {
                Log.i(TAG, "collectVendorSettings: " + key + " error: " + e.getMessage());
            }
        }
        return result;
    }

    // ============================================================
    // 蓝牙信息 - 需要 BLUETOOTH_CONNECT 权限（Android 12+）
    // ============================================================

    public Map<String, String> collectBluetoothInfo() {
        // Result holds at most one key, "bt", whose value is a packed sub-map such as
        // "supported:1|name:phone|enabled:1".
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;
        try {
            android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            // No adapter means the device has no Bluetooth; the value "supported:0" is written
            // directly and matches the packed format used below.
            if (adapter == null) {
                result.put("bt", "supported:0");
                return result;
            }

            // Sub-map entries are added in order, so "supported" is always the first field of the
            // packed value.
            Map<String, String> sub = new LinkedHashMap<>();
            sub.put("supported", "1");

            // Android 12+ 需要 BLUETOOTH_CONNECT 权限才能读取 name/enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission("android.permission.BLUETOOTH_CONNECT")) {
                // On API 31 and later without BLUETOOTH_CONNECT, returns
                // "supported:1|perm_denied:1" without calling getName or isEnabled.
                sub.put("perm_denied", "1");
                result.put("bt", joinFields(sub));
                return result;
            }

            // The inner catch covers a SecurityException on older or unusual builds, recording
            // both fields as denied instead of dropping the whole "bt" key.
            try {
                String name = adapter.getName();
                sub.put("name", name != null ? name : "");
                sub.put("enabled", adapter.isEnabled() ? "1" : "0");
            } catch (SecurityException e) {
                sub.put("name_perm_denied", "1");
                sub.put("enabled_perm_denied", "1");
            }
            result.put("bt", joinFields(sub));
        } catch (Exception e) {
            Log.i(TAG, "collectBluetoothInfo error: " + e.getMessage());
        }
        return result;
    }

    // ============================================================
    // 电话号码 - 需要 READ_PHONE_STATE 权限，优雅降级
    // ============================================================

    public Map<String, String> collectLineNumber() {
        // Yields "line_number_perm_denied:1" without the permission, "line_number" (possibly
        // empty) with it, and nothing if the telephony service is missing or the call throws.
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;

        // 权限检查：无权限直接跳过 API 调用，不会 crash
        if (!hasPermission("android.permission.READ_PHONE_STATE")) {
            result.put("line_number_perm_denied", "1");
            return result;
        }

        try {
            android.telephony.TelephonyManager tm = mContext.getSystemService(android.telephony.TelephonyManager.class);
            if (tm != null) {
                String number = tm.getLine1Number();
                // A null number is stored as an empty string, so with the permission granted and
                // the service present the key is always present.
                result.put("line_number", number != null ? number : "");
            }
        } catch (Exception e) {
            Log.i(TAG, "collectLineNumber error: " + e.getMessage());
        }
        return result;
    }

    // ============================================================
    // 系统账户 - 需要 GET_ACCOUNTS 权限，优雅降级
    // ============================================================

    public Map<String, String> collectSystemAccounts() {
        // With GET_ACCOUNTS denied, only "accounts_perm_denied" is written; otherwise
        // "accounts_count" is always written and "account_types" only when there is at least one
        // account.
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;

        // 权限检查：无权限直接跳过
        if (!hasPermission("android.permission.GET_ACCOUNTS")) {
            result.put("accounts_perm_denied", "1");
            return result;
        }

        try {
            android.accounts.AccountManager am = android.accounts.AccountManager.get(mContext);
            android.accounts.Account[] accounts = am.getAccounts();

            if (accounts == null || accounts.length == 0) {
                result.put("accounts_count", "0");
                return result;
            }

            result.put("accounts_count", String.valueOf(accounts.length));

            // 类型分布
            Map<String, Integer> typeCount = new LinkedHashMap<>();
            // Counts accounts per type in first-seen order; two accounts of type A and one of type
            // B give "A:2,B:1".
            for (android.accounts.Account acc : accounts) {
                String type = acc.type;
                typeCount.put(type, typeCount.getOrDefault(type, 0) + 1);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(entry.getKey()).append(":").append(entry.getValue());
            }
            result.put("account_types", sb.toString());
        } catch (Exception e) {
            Log.i(TAG, "collectSystemAccounts error: " + e.getMessage());
        }
        return result;
    }

    // ============================================================
    // SOC 信息 - 不需要权限
    // ============================================================

    public Map<String, String> collectSocSerialNumber() {
        // Tries the two sysfs paths in order and stops at the first that yields non-empty text;
        // "soc_serial" is always written, empty when neither path is readable.
        Map<String, String> result = new LinkedHashMap<>();

        String[] socPaths = {
            "/sys/devices/soc0/serial_number",
            "/sys/devices/system/soc/soc0/serial_number"
        };

        for (String path : socPaths) {
            String content = readFileContent(path);
            if (content != null && !content.isEmpty()) {
                // The emptiness test runs before trimming, so a file holding only whitespace still
                // ends the search with an empty stored value.
                result.put("soc_serial", content.trim());
                return result;
            }
        }
        result.put("soc_serial", "");
        return result;
    }

    // ============================================================
    // 网络接口信息 - 不需要权限
    // ============================================================

    public Map<String, String> collectNetworkInterfaces() {
        // Writes one "netif_<name>" packed entry per interface that passes the filter below, plus
        // "net_interfaces" listing every enumerated name and "ipv6_list" gathering all tagged IPv6
        // addresses across interfaces.
        Map<String, String> result = new LinkedHashMap<>();
        try {
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the system reports no interfaces; an empty
            // "net_interfaces" is then written.
            if (interfaces == null) {
                result.put("net_interfaces", "");
                return result;
            }

            List<String> ifaceNames = new ArrayList<>();
            List<String> ipv6List = new ArrayList<>();

            // Each interface is handled in its own try, so one failing interface is logged and
            // skipped while the rest are still reported.
            while (interfaces.hasMoreElements()) {
                java.net.NetworkInterface ni = interfaces.nextElement();
                try {
                    String name = ni.getName();
                    // The name is added before any other call on the interface, so an interface
                    // that fails later still appears in "net_interfaces".
                    ifaceNames.add(name);

                    Map<String, String> sub = new LinkedHashMap<>();

                    // MAC 地址信息
                    byte[] mac = ni.getHardwareAddress();
                    boolean hasMac = false;
                    if (mac != null && mac.length > 0) {
                        StringBuilder macBuilder = new StringBuilder();
                        // Formats each byte as two lowercase hex digits joined by colons; masking
                        // with 0xFF keeps negative bytes positive, so byte 0x0A becomes "0a" and
                        // byte 0xFE becomes "fe".
                        for (int i = 0; i < mac.length; i++) {
                            if (i > 0) macBuilder.append(":");
                            macBuilder.append(String.format("%02x", mac[i] & 0xFF));
                        }
                        sub.put("mac", macBuilder.toString());
                        hasMac = true;
                    }

                    // MTU
                    sub.put("mtu", String.valueOf(ni.getMTU()));

                    // 接口状态
                    boolean isUp = ni.isUp();
                    sub.put("up", isUp ? "1" : "0");

                    // 多播
                    sub.put("multicast", ni.supportsMulticast() ? "1" : "0");

                    // IP 地址
                    Enumeration<java.net.InetAddress> addrs = ni.getInetAddresses();
                    List<String> ipv4List = new ArrayList<>();
                    List<String> ifaceIpv6 = new ArrayList<>();
                    // IPv4 addresses are kept per interface only, while IPv6 addresses are also
                    // copied into the shared ipv6List below.
                    while (addrs != null && addrs.hasMoreElements()) {
                        java.net.InetAddress addr = addrs.nextElement();
                        if (addr instanceof java.net.Inet6Address) {
                            String ip6 = addr.getHostAddress();
                            java.net.Inet6Address ip6addr = (java.net.Inet6Address) addr;
                            String tag;
                            // Link-local is tested first, then unique-local (fc00::/7) or site-local;
                            // everything else is tagged "gua", so each address gets exactly one tag,
                            // e.g. "ll:fe80::1%wlan0".
                            if (ip6addr.isLinkLocalAddress()) {
                                tag = "ll";
                            } else if ((ip6addr.getAddress()[0] & 0xfe) == 0xfc || ip6addr.isSiteLocalAddress()) {
                                tag = "ula";
                            } else {
                                tag = "gua";
                            }
                            ifaceIpv6.add(tag + ":" + ip6);
                        } else if (addr instanceof java.net.Inet4Address) {
                            ipv4List.add(addr.getHostAddress());
                        }
                    }

                    if (!ipv4List.isEmpty()) {
                        sub.put("ipv4", TextUtils.join(",", ipv4List));
                    }
                    if (!ifaceIpv6.isEmpty()) {
                        sub.put("ipv6", TextUtils.join(",", ifaceIpv6));
                        ipv6List.addAll(ifaceIpv6);
                    }

                    // 只记录 UP 状态或有 IP/MAC 的接口
                    if (isUp || hasMac || !ipv4List.isEmpty() || !ifaceIpv6.isEmpty()) {
                        // An interface that is down with no MAC and no address is listed in
                        // "net_interfaces" but gets no "netif_" entry.
                        result.put("netif_" + name, joinFields(sub));
                    }
                } catch (Exception e) {
                    Log.i(TAG, "collectNetworkInterfaces: error processing interface: " + e.getMessage());
                }
            }

            result.put("net_interfaces", TextUtils.join(",", ifaceNames));
            if (!ipv6List.isEmpty()) {
                result.put("ipv6_list", TextUtils.join(",", ipv6List));
            }
        } catch (java.net.SocketException e) {
            Log.i(TAG, "collectNetworkInterfaces error: " + e.getMessage());
        }
        return result;
    }

    // ============================================================
    // 系统文件矩阵 - 不需要权限
    // ============================================================

    public Map<String, String> collectSystemFileMatrix() {
        // Stat results are stored under "stat_" plus pathToKey(path); statvfs results go under
        // "vfs_" plus pathToKey(path), and risk flags are added last into the same map.
        Map<String, String> result = new LinkedHashMap<>();

        String[] paths = {
            "/sdcard/Android/data/.nomedia",
            "/sdcard/DCIM/Camera",
            "/sdcard/DCIM/Screenshots",
            "/sdcard/Download",
            "/data/data",
            "/data/system",
            "/data/system/users/0",
            "/storage/emulated",
            "/system/framework/framework-res.apk",
            "/proc/cpuinfo",
            "/sys/devices/system/cpu",
            "/system/bin",
            "/vendor/lib",
            "/system/framework",
            "/system/fonts",
            "/vendor/firmware",
            "/data/local",
            "/data/misc",
            "/data/app",
            "/data/dalvik-cache",
            "/data/system_ce",
            "/data/system_de",
            "/data/media",
            "/sys/class/android_usb",
            "/system/lib64/libcutils.so",
            "/system/lib64/libnetd_client.so",
            "/system/lib64/libbase.so",
            "/system/lib64/libc++.so",
            "/dev/__properties__/property_info",
            "/dev/__properties__/properties_serial"
        };

        // These mount roots are queried with statvfs, not stat; "/cache" also feeds
        // checkStoragePlausibility.
        String[] statVfsPaths = {
            "/data", "/system", "/vendor", "/storage/emulated", "/sdcard", "/cache"
        };

        // Holds only paths whose stat succeeded, keyed by the literal path string; the risk checks
        // look paths up here by exact string, so a failed stat simply drops that path from every
        // check.
        Map<String, StructStat> collectedStats = new LinkedHashMap<>();

        for (String path : paths) {
            try {
                // A single stat per path supplies both the output entry and the struct reused by
                // the risk analysis.
                StructStat st = Os.stat(path);
                collectedStats.put(path, st);

                String fieldKey = "stat_" + pathToKey(path);

                Map<String, String> sub = new LinkedHashMap<>();
                sub.put("ino", String.valueOf(st.st_ino));
                sub.put("dev", String.valueOf(st.st_dev));
                sub.put("size", String.valueOf(st.st_size));
                sub.put("mode", String.valueOf(st.st_mode));
                sub.put("atime", String.valueOf(st.st_atime));
                sub.put("mtime", String.valueOf(st.st_mtime));
                sub.put("ctime", String.valueOf(st.st_ctime));
                result.put(fieldKey, joinFields(sub));
            } catch (ErrnoException e) {
                String fieldKey = "stat_" + pathToKey(path);
                result.put(fieldKey, "err:" + e.getMessage());
            } catch (Exception e) {
                // Any other exception is only logged and leaves no key for that path.
                Log.i(TAG, "collectStatInfo: " + path + " error: " + e.getMessage());
            }
        }

        // StatVfs 文件系统信息
        for (String path : statVfsPaths) {
            // Runs before the risk analysis because checkStoragePlausibility reads the "vfs_"
            // entries written here.
            collectStatVfsInfo(result, path);
        }

        // === 风险指标分析 ===
        analyzeStatRiskIndicators(result, collectedStats);

        return result;
    }

    /**
     * 基于 stat/statvfs 元数据的风险分析：
     * 检查同一分区下各路径的 st_dev 是否一致、只读分区的修改时间、
     * mtime/ctime 关系、伪文件系统的 st_dev 以及存储容量是否合理。
     */
    private void analyzeStatRiskIndicators(Map<String, String> statResult, Map<String, StructStat> stats) {
        // 1. 设备号一致性：同分区路径应有相同 st_dev
        checkDevConsistency(statResult, stats, "data",
                new String[]{"/data/data", "/data/system", "/data/system/users/0",
                             "/data/local", "/data/misc", "/data/app", "/data/dalvik-cache",
                             "/data/system_ce", "/data/system_de", "/data/media"});
        // The system group includes both directories and individual library files; all of them are
        // expected to share one device number.
        checkDevConsistency(statResult, stats, "system",
                new String[]{"/system/framework/framework-res.apk", "/system/bin",
                             "/system/framework", "/system/fonts",
                             "/system/lib64/libcutils.so", "/system/lib64/libnetd_client.so",
                             "/system/lib64/libbase.so", "/system/lib64/libc++.so"});
        checkDevConsistency(statResult, stats, "sdcard",
                new String[]{"/sdcard/Android/data/.nomedia", "/sdcard/DCIM/Camera",
                             "/sdcard/DCIM/Screenshots", "/sdcard/Download"});

        // 2. 只读分区最近修改检测（mtime 在最近 24h 内）
        checkReadonlyPartitionMtime(statResult, stats);

        // 3. mtime > ctime（metadata 被篡改的指纹）
        checkMtimeCtimeConsistency(statResult, stats);

        // 4. 伪文件系统（/proc、/sys）的 st_dev 与 /data、/system 相同
        checkPseudoFsDevId(statResult, stats);

        // 5. 存储容量合理性（基于已采集的 statvfs 数据）
        checkStoragePlausibility(statResult);
    }

    /**
     * The first stat'd path becomes the reference; any later path with a different st_dev sets the
     * mismatch, and only the last such path is kept for the detail string.
     */
    private void checkDevConsistency(Map<String, String> result, Map<String, StructStat> stats,
                                      String partitionName, String[] paths) {
        Long baseDev = null;
        String baseDevPath = null;
        int checked = 0;
        boolean hasMismatch = false;
        String mismatchPath = null;

        for (String p : paths) {
            StructStat st = stats.get(p);
            // Paths whose stat failed are skipped and not counted toward the minimum of two.
            if (st == null) continue;
            checked++;
            if (baseDev == null) {
                baseDev = st.st_dev;
                baseDevPath = p;
            } else if (st.st_dev != baseDev) {
                hasMismatch = true;
                mismatchPath = p;
            }
        }

        // With fewer than two usable paths nothing is written, because one device number has
        // nothing to compare against.
        if (checked >= 2) {
            if (hasMismatch) {
                String riskKey;
                // Known partition names map to fixed risk keys; any other name falls back to
                // "risk_dev_mismatch_" plus the name.
                switch (partitionName) {
                    case "system": riskKey = "risk_root_system_overlay"; break;
                    case "sdcard": riskKey = "risk_virtual_sdcard"; break;
                    case "data": riskKey = "risk_virtual_multi_instance"; break;
                    default: riskKey = "risk_dev_mismatch_" + partitionName; break;
                }
                result.put(riskKey, "1");
                // Detail compares the reference and last mismatching path in hex, for example
                // "/data/data=0xfd05 vs /data/app=0xfd06".
                result.put(riskKey + "_detail", baseDevPath + "=0x" + Long.toHexString(baseDev)
                          + " vs " + mismatchPath + "=0x" + Long.toHexString(stats.get(mismatchPath).st_dev));
            } else {
                // On agreement the key carries "0", while mismatch keys carry "1", so a consumer
                // must check the value, not just the key's presence.
                result.put("risk_dev_consistent_" + partitionName, "0");
            }
            // Written in both branches, recording the reference device number taken from the first
            // stat'd path.
            result.put("dev_id_" + partitionName, "0x" + Long.toHexString(baseDev));
        }
    }

    private void checkReadonlyPartitionMtime(Map<String, String> result, Map<String, StructStat> stats) {
        // Seconds since the epoch minus 86400, because st_mtime is in seconds; a file modified
        // less than a day ago has a larger mtime and is flagged.
        long dayAgoSec = System.currentTimeMillis() / 1000 - 86400;
        String[] readonlyPaths = {
            "/system/bin", "/system/framework", "/system/fonts",
            "/system/lib64/libcutils.so", "/vendor/lib"
        };

        for (String path : readonlyPaths) {
            StructStat st = stats.get(path);
            if (st != null && st.st_mtime > dayAgoSec) {
                // Flag key uses pathToKey, so "/system/bin" gives "risk_root_modified_system_bin";
                // "/vendor/lib" is checked only if its stat succeeded.
                result.put("risk_root_modified_" + pathToKey(path), "1");
            }
        }
    }

    private void checkMtimeCtimeConsistency(Map<String, String> result, Map<String, StructStat> stats) {
        String[] criticalPaths = {
            "/data/system", "/data/app", "/data/dalvik-cache",
            "/system/bin", "/system/framework"
        };

        for (String path : criticalPaths) {
            StructStat st = stats.get(path);
            // Only strictly greater mtime is flagged; equal times, which are common after a plain
            // write, are not.
            if (st != null && st.st_mtime > st.st_ctime) {
                result.put("risk_timestamp_tampered_" + pathToKey(path), "1");
            }
        }
    }

    /**
     * Compares device numbers of pseudo-filesystem entries against real storage paths; any pair
     * that is missing from stats is skipped.
     */
    private void checkPseudoFsDevId(Map<String, String> result, Map<String, StructStat> stats) {
        StructStat cpuinfo = stats.get("/proc/cpuinfo");
        StructStat sysCpu = stats.get("/sys/devices/system/cpu");
        StructStat dataData = stats.get("/data/data");
        StructStat systemBin = stats.get("/system/bin");

        // Both /proc comparisons write the same key, so the flag is set once even when both match.
        if (cpuinfo != null && dataData != null && cpuinfo.st_dev == dataData.st_dev) {
            result.put("risk_emulator_proc_mount", "1");
        }
        if (cpuinfo != null && systemBin != null && cpuinfo.st_dev == systemBin.st_dev) {
            result.put("risk_emulator_proc_mount", "1");
        }
        if (sysCpu != null && dataData != null && sysCpu.st_dev == dataData.st_dev) {
            result.put("risk_emulator_sys_mount", "1");
        }
    }

    /**
     * Reads back the packed statvfs strings produced by collectStatVfsInfo rather than calling
     * statvfs again, so it must run after those entries exist.
     */
    private void checkStoragePlausibility(Map<String, String> result) {
        String[] checkPaths = {"/data", "/system", "/cache"};

        for (String path : checkPaths) {
            String fieldKey = "vfs_" + pathToKey(path);
            String vfsStr = result.get(fieldKey);
            // Missing entries and recorded errno failures are skipped; "/sdcard" and the other
            // mount roots are not checked here.
            if (vfsStr == null || vfsStr.startsWith("err:")) continue;

            try {
                Map<String, String> fields = parseFields(vfsStr);
                String bsizeStr = fields.get("bsize");
                String blocksStr = fields.get("blocks");
                String bavailStr = fields.get("bavail");
                // An entry lacking any of the three fields is skipped rather than treated as
                // suspicious.
                if (bsizeStr == null || blocksStr == null || bavailStr == null) continue;

                long bsize = Long.parseLong(bsizeStr);
                long blocks = Long.parseLong(blocksStr);
                long bavail = Long.parseLong(bavailStr);

                // A non-positive block size or more available blocks than total blocks is flagged
                // for that path.
                if (bsize <= 0 || bavail > blocks) {
                    result.put("risk_emulator_fake_storage_" + pathToKey(path), "1");
                }

                // Flags /data when block size times block count is below 1 GiB (1,073,741,824
                // bytes); for example 4096 × 200000 = 819,200,000 bytes is flagged.
                if ("/data".equals(path) && bsize > 0 && blocks > 0 && bsize * blocks < 1_073_741_824L) {
                    result.put("risk_emulator_tiny_storage", "1");
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Packs bsize, blocks, bavail and files in that order; checkStoragePlausibility relies on the
     * first three field names.
     */
    private void collectStatVfsInfo(Map<String, String> result, String path) {
        try {
            StructStatVfs vfs = Os.statvfs(path);
            String fieldKey = "vfs_" + pathToKey(path);
            Map<String, String> sub = new LinkedHashMap<>();
            sub.put("bsize", String.valueOf(vfs.f_bsize));
            sub.put("blocks", String.valueOf(vfs.f_blocks));
            sub.put("bavail", String.valueOf(vfs.f_bavail));
            sub.put("files", String.valueOf(vfs.f_files));
            result.put(fieldKey, joinFields(sub));
        } catch (ErrnoException e) {
            // Errno failures are stored as "err:<message>", which checkStoragePlausibility
            // recognises and skips.
            result.put("vfs_" + pathToKey(path), "err:" + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "collectStatVfsInfo: " + path + " error: " + e.getMessage());
        }
    }

    // ============================================================
    // SystemProperties 扩展 - 不需要权限
    // ============================================================

    public Map<String, String> collectBootCount() {
        // Each output key takes the first non-empty property in its list; when none is set the key
        // is omitted.
        Map<String, String> result = new LinkedHashMap<>();

        String[] bootCountKeys = {
            "persist.sys.boot_count",
            "sys.rescue_boot_count"
        };
        for (String key : bootCountKeys) {
            // An empty-string default makes an unset property and an empty property look the same,
            // and both fall through to the next name.
            String val = SystemPropertyUtils.getProperty(key, "");
            if (!TextUtils.isEmpty(val)) {
                result.put("boot_count", val);
                break;
            }
        }

        String[] lastBootKeys = {
            "ro.boot.prev_time",
            "persist.sys.last_boottime"
        };
        for (String key : lastBootKeys) {
            String val = SystemPropertyUtils.getProperty(key, "");
            if (!TextUtils.isEmpty(val)) {
                result.put("last_boot_time", val);
                break;
            }
        }
        return result;
    }

    // ============================================================
    // /dev/__properties__ 文件信息 - 不需要权限
    // ============================================================

    public Map<String, String> collectPropertiesFileInfo() {
        // Writes "props_dir_readable", then a file count, then one "props_<name>" packed entry of
        // size, mtime and inode per file.
        Map<String, String> result = new LinkedHashMap<>();
        File propsDir = new File("/dev/__properties__");
        if (!propsDir.exists() || !propsDir.canRead()) {
            result.put("props_dir_readable", "0");
            return result;
        }

        result.put("props_dir_readable", "1");
        // listFiles returns null when the directory cannot be listed, even though the readability
        // check above passed.
        File[] files = propsDir.listFiles();
        if (files == null) {
            result.put("props_file_count", "0");
            return result;
        }

        // The count covers every listed file, including any whose stat fails below and so gets no
        // entry.
        result.put("props_file_count", String.valueOf(files.length));

        for (File f : files) {
            try {
                StructStat st = Os.stat(f.getAbsolutePath());
                // Colons and dots in file names become underscores so the key cannot clash with
                // the packed-field separators; "a:b.c" becomes "a_b_c".
                String name = f.getName().replace(":", "_").replace(".", "_");
                Map<String, String> sub = new LinkedHashMap<>();
                sub.put("size", String.valueOf(st.st_size));
                sub.put("mtime", String.valueOf(st.st_mtime));
                sub.put("ino", String.valueOf(st.st_ino));
                result.put("props_" + name, joinFields(sub));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    // ============================================================
    // OAID - ContentProvider + 厂商反射
    //     不需要特殊权限，调用厂商 SDK ContentProvider 获取。
    //     若未集成厂商 SDK 则返回空值。
    // ============================================================

    public Map<String, String> collectOaid() {
        // The content provider is tried first and the reflection chain second; when both fail
        // "oaid" is still written as an empty string.
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;

        // 第一优先级：通过 ContentProvider 获取（需要厂商 SDK）
        String oaid = getOaidFromContentProvider();
        if (!TextUtils.isEmpty(oaid)) {
            result.put("oaid", oaid);
            return result;
        }

        // 第二优先级：通过厂商反射获取
        oaid = getOaidFromReflection();
        if (!TextUtils.isEmpty(oaid)) {
            result.put("oaid", oaid);
            return result;
        }

        result.put("oaid", "");
        return result;
    }

    /**
     * Returns null rather than an empty string on any failure, including when no provider answers
     * the call.
     */
    private String getOaidFromContentProvider() {
        if (mContext == null) return null;
        try {
            Uri uri = Uri.parse("content://com.bun.lib/oaid");
            // Provider method name and the result Bundle key are both "oaid"; a null Bundle means
            // no usable answer.
            Bundle extras = mContext.getContentResolver().call(uri, "oaid", null, null);
            if (extras != null) {
                String oaid = extras.getString("oaid");
                if (!TextUtils.isEmpty(oaid)) {
                    return oaid;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "getOaidFromContentProvider error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Tries four optional vendor SDK classes in a fixed order and returns the first non-empty
     * identifier; a class absent from the app fails inside its helper and yields null.
     */
    private String getOaidFromReflection() {
        if (mContext == null) return null;

        String oaid = getOaidFromXiaomi();
        if (!TextUtils.isEmpty(oaid)) return oaid;

        oaid = getOaidFromHuawei();
        if (!TextUtils.isEmpty(oaid)) return oaid;

        oaid = getOaidFromOppo();
        if (!TextUtils.isEmpty(oaid)) return oaid;

        oaid = getOaidFromVivo();
        if (!TextUtils.isEmpty(oaid)) return oaid;

        return null;
    }

    /**
     * Looks up a static getOAID(Context) method by reflection; any failure, including a missing
     * class, returns null.
     */
    private String getOaidFromXiaomi() {
        try {
            Class<?> clazz = Class.forName("com.xiaomi.identifier.IdProvider");
            java.lang.reflect.Method m = clazz.getDeclaredMethod("getOAID", Context.class);
            return (String) m.invoke(clazz, mContext);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls a static getAdvertisingIdInfo(Context) and then getId on the returned object, whose
     * own class is used to find that method.
     */
    private String getOaidFromHuawei() {
        try {
            Class<?> clazz = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient");
            java.lang.reflect.Method m = clazz.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            Object info = m.invoke(null, mContext);
            if (info != null) {
                java.lang.reflect.Method getIdM = info.getClass().getDeclaredMethod("getId");
                return (String) getIdM.invoke(info);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Constructs the provider with a Context and calls its no-argument getOAID; getDeclaredMethod
     * requires that method to be declared on this exact class.
     */
    private String getOaidFromOppo() {
        try {
            Class<?> clazz = Class.forName("com.heytap.openid.IdentifierProvider");
            java.lang.reflect.Method m = clazz.getDeclaredMethod("getOAID");
            java.lang.reflect.Constructor<?> c = clazz.getConstructor(Context.class);
            Object provider = c.newInstance(mContext);
            return (String) m.invoke(provider);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same constructor-then-getOAID pattern as the previous helper, applied to a different vendor
     * class.
     */
    private String getOaidFromVivo() {
        try {
            Class<?> clazz = Class.forName("com.vivo.identifier.IdentifierProvider");
            java.lang.reflect.Method m = clazz.getDeclaredMethod("getOAID");
            java.lang.reflect.Constructor<?> c = clazz.getConstructor(Context.class);
            Object provider = c.newInstance(mContext);
            return (String) m.invoke(provider);
        } catch (Exception e) {
            return null;
        }
    }

    // ============================================================
    // 电池高级信息 - 不需要权限
    // ============================================================

    public Map<String, String> collectBatteryAdvanced() {
        // Fields from the platform API, sysfs and PowerProfile are gathered into one sub-map and
        // written as a single packed "battery" key, omitted when nothing was read.
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;

        Map<String, String> battery = new LinkedHashMap<>();

        // API 34+：读取 ACTION_BATTERY_CHANGED 的 EXTRA_CYCLE_COUNT，记为 cycle_count
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // A null receiver returns the current sticky battery broadcast without registering
                // anything.
                android.content.Intent status = mContext.registerReceiver(null,
                        new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
                if (status != null && status.hasExtra(android.os.BatteryManager.EXTRA_CYCLE_COUNT)) {
                    int cycleCount = status.getIntExtra(android.os.BatteryManager.EXTRA_CYCLE_COUNT, 0);
                    // Stored only when the broadcast carries the extra, so the 0 default never
                    // reaches the output.
                    battery.put("cycle_count", cycleCount + "次");
                }
            } catch (Exception e) {
                Log.i(TAG, "collectBatteryAdvanced cycleCount error: " + e.getMessage());
            }
        }

        // BatteryManager 扩展属性
        try {
            android.os.BatteryManager bm = (android.os.BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                // Platform values are tagged with units here: the charge counter in
                // microampere-hours and the instantaneous current in microamperes.
                int chargeCounter = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                battery.put("charge_counter", chargeCounter + "\u03bcAh");

                int currentNow = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                battery.put("current_now", currentNow + "\u03bcA");
            }
        } catch (Exception e) {
            Log.i(TAG, "collectBatteryAdvanced API error: " + e.getMessage());
        }

        // sysfs 底层信息
        String[] batteryPaths = {
            "/sys/class/power_supply/battery/resistance",
            "/sys/class/power_supply/battery/charge_full",
            "/sys/class/power_supply/battery/charge_full_design",
            "/sys/class/power_supply/battery/cycle_count",
            "/sys/class/power_supply/battery/temp",
            "/sys/class/power_supply/battery/voltage_now",
            "/sys/class/power_supply/battery/current_now"
        };
        // Parallel to batteryPaths: index i of one names the output key for index i of the other,
        // so both arrays must keep the same order and length.
        String[] batteryKeys = {
            "resistance", "charge_full", "charge_full_design",
            "cycle_count_sysfs", "temp_sysfs", "voltage_sysfs", "current_sysfs"
        };

        for (int i = 0; i < batteryPaths.length; i++) {
            String raw = readFileContent(batteryPaths[i]);
            // Missing or unreadable sysfs files are skipped, so each sysfs field appears only on
            // devices that expose it.
            if (raw == null || raw.isEmpty()) continue;
            String value = raw.trim();
            String key = batteryKeys[i];

            if ("temp_sysfs".equals(key)) {
                try {
                    int tempInt = Integer.parseInt(value);
                    // Raw value is in tenths of a degree; 325 becomes "32.5°C".
                    battery.put(key, (tempInt / 10.0) + "°C");
                } catch (NumberFormatException e) {
                    battery.put(key, value);
                }
            } else if ("voltage_sysfs".equals(key)) {
                try {
                    int voltInt = Integer.parseInt(value);
                    // Raw value divided by 1000; 4200000 becomes "4200.0mV".
                    battery.put(key, (voltInt / 1000.0) + "mV");
                } catch (NumberFormatException e) {
                    battery.put(key, value);
                }
            } else if ("current_sysfs".equals(key)) {
                try {
                    battery.put(key, Integer.parseInt(value) + "\u03bcA");
                } catch (NumberFormatException e) {
                    battery.put(key, value);
                }
            } else if ("charge_full".equals(key) || "charge_full_design".equals(key)) {
                try {
                    battery.put(key, Integer.parseInt(value) + "\u03bcAh");
                } catch (NumberFormatException e) {
                    battery.put(key, value);
                }
            } else if ("resistance".equals(key)) {
                try {
                    // Raw value divided by 1000; 150000 becomes "150.0mΩ".
                    battery.put(key, (Integer.parseInt(value) / 1000.0) + "m\u03a9");
                } catch (NumberFormatException e) {
                    battery.put(key, value);
                }
            } else {
                battery.put(key, value);
            }
        }

        // 设计容量（反射 PowerProfile）
        try {
            // Reads the configured capacity through a hidden platform class by reflection; any
            // failure is logged and leaves "design_capacity" out.
            Class<?> pp = Class.forName("com.android.internal.os.PowerProfile");
            java.lang.reflect.Constructor<?> ctor = pp.getConstructor(Context.class);
            Object profile = ctor.newInstance(mContext);
            java.lang.reflect.Method m = pp.getMethod("getBatteryCapacity");
            double capacity = (double) m.invoke(profile);
            // Cast truncates toward zero, so a capacity of 4500.7 is stored as "4500mAh".
            battery.put("design_capacity", (int) capacity + "mAh");
        } catch (Exception e) {
            Log.i(TAG, "collectBatteryAdvanced PowerProfile error: " + e.getMessage());
        }

        if (!battery.isEmpty()) {
            result.put("battery", joinFields(battery));
        }
        return result;
    }

    // ============================================================
    // 风险检测项
    // ============================================================

    /**
     * AID 风险检测：对比标准 API 与 ContentProvider 返回的 Android ID，
     * 同时记录 content 命令查询的结果。
     *
     * 输出：
     * - aid: standard/cp/cmd 三种方式得到的 Android ID
     * - risk_hook_aid: 仅风险时输出（standard != cp）
     */
    public Map<String, String> collectAndroidIdVerification() {
        // The "aid" value packs up to three readings named standard, cp and cmd; "risk_hook_aid"
        // is added only when the first two are both present and differ.
        Map<String, String> result = new LinkedHashMap<>();
        if (mContext == null) return result;

        Map<String, String> aid = new LinkedHashMap<>();
        String standard = "";
        try {
            // Read through the standard settings API; a null result is normalised to an empty
            // string, which later disables the comparison.
            standard = android.provider.Settings.Secure.getString(
                    mContext.getContentResolver(), "android_id");
            standard = standard != null ? standard : "";
            aid.put("standard", standard);
        } catch (Exception e) {
            aid.put("standard", "");
        }

        String cp = "";
        try {
            android.net.Uri uri = android.net.Uri.parse("content://settings/secure");
            android.os.Bundle extras = mContext.getContentResolver()
                    .call(uri, "GET_secure", "android_id", new android.os.Bundle());
            // A null Bundle leaves cp empty and adds no "cp" field to the packed value.
            if (extras != null) {
                cp = extras.getString("value");
                cp = cp != null ? cp : "";
                aid.put("cp", cp);
            }
        } catch (Exception e) {
            // On an exception the field records the error text but the local cp stays empty, so no
            // risk flag can follow.
            aid.put("cp", "error:" + e.getMessage());
        }

        try {
            // Runs the platform content shell command and reads only its first output line.
            Process process = Runtime.getRuntime().exec(new String[]{
                    "content", "query", "--uri", "content://settings/secure",
                    "--where", "name='android_id'"
            });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            process.destroy();
            if (line != null) {
                // Everything after "value=" on that line is taken as the ID; a line without it
                // leaves "cmd" out.
                int idx = line.indexOf("value=");
                if (idx >= 0) {
                    aid.put("cmd", line.substring(idx + 6).trim());
                }
            }
        } catch (Exception e) {
            aid.put("cmd", "error:" + e.getMessage());
        }

        result.put("aid", joinFields(aid));

        // 风险标签：仅当两个值都非空且不一致时输出
        // standard=""（拿不到）→ 不输出风险（无参照对象）
        // standard≠""且standard==cp → 正常，无风险
        // standard≠""且standard≠cp且cp非空 → 风险
        if (!standard.isEmpty() && !cp.isEmpty() && !cp.startsWith("error:")) {
            // The shell reading takes no part in the comparison; only the API and provider values
            // are compared.
            if (!standard.equals(cp)) {
                result.put("risk_hook_aid", "1");
            }
        }

        return result;
    }

    /**
     * 挂载信息采集
     *
     * 读取 /proc/mounts，记录关键挂载点的文件系统类型。
     *
     * 字段：
     * - mounts_readable: /proc/mounts 是否可读
     * - mount_<partition>: 关键分区的挂载类型（ext4/f2fs/erofs/vfat 等）
     * - fs_types_summary: 各挂载点文件系统类型统计（如 ext4:5,vfat:2,f2fs:1）
     */
    public Map<String, String> collectMountInfo() {
        // Builds "mounts_readable", one "mount_<key>" per watched mount point found, and
        // "fs_types_summary" counting filesystem types.
        Map<String, String> result = new LinkedHashMap<>();
        // readFileContent returns null for a missing or unreadable file, and an empty file is
        // treated the same way.
        String mountsContent = readFileContent("/proc/mounts");
        if (mountsContent == null || mountsContent.isEmpty()) {
            result.put("mounts_readable", "0");
            return result;
        }

        result.put("mounts_readable", "1");

        // 解析挂载信息: device mount_point fs_type mount_options
        String[] lines = mountsContent.split("\n");
        Map<String, String> partitionFsType = new LinkedHashMap<>();
        String[] watchPartitions = {"/system", "/vendor", "/data", "/cache", "/sdcard", "/storage/emulated", "/proc", "/dev", "/sys"};

        for (String line : lines) {
            if (line.isEmpty()) continue;
            // Fields are split on runs of whitespace; the second field is the mount point and the
            // third is the filesystem type, and shorter lines are ignored.
            String[] parts = line.split("\\s+");
            if (parts.length >= 3) {
                String mountPoint = parts[1];
                String fsType = parts[2];
                // A mount point listed more than once keeps the type from its last line, because
                // each put replaces the earlier value.
                partitionFsType.put(mountPoint, fsType);
            }
        }

        // 记录关键分区的文件系统类型
        for (String partition : watchPartitions) {
            // Watched points are matched exactly, so a mount point like "/data/media" does not
            // count as "/data".
            String fsType = partitionFsType.get(partition);
            if (fsType != null) {
                result.put("mount_" + pathToKey(partition), fsType);
            }
        }

        // 文件系统类型统计
        Map<String, Integer> fsTypeCount = new LinkedHashMap<>();
        // Counts one type per distinct mount point in first-seen order, giving a summary such as
        // "ext4:5,vfat:2".
        for (String fsType : partitionFsType.values()) {
            fsTypeCount.put(fsType, fsTypeCount.getOrDefault(fsType, 0) + 1);
        }
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, Integer> entry : fsTypeCount.entrySet()) {
            if (summary.length() > 0) summary.append(",");
            summary.append(entry.getKey()).append(":").append(entry.getValue());
        }
        result.put("fs_types_summary", summary.toString());

        return result;
    }

    // ============================================================
    // 工具方法
    // ============================================================

    private String pathToKey(String path) {
        // Strips one leading slash, turns slashes into underscores and collapses runs of
        // underscores; "/system/lib64/libc++.so" becomes "system_lib64_libc++.so", and dots are
        // kept.
        if (path == null || path.isEmpty()) return "";
        String clean = path.startsWith("/") ? path.substring(1) : path;
        return clean.replace("/", "_").replaceAll("_+", "_");
    }

    /**
     * Packs a map as "k1:v1|k2:v2" in iteration order; a null or empty map gives an empty string,
     * and values are not escaped, so a value containing "|" cannot be split back correctly.
     */
    private String joinFields(Map<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(e.getKey()).append(":").append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Inverse of joinFields: splits on "|" and then at the first colon of each part, so a value
     * with colons keeps them, as in "ipv6:ll:fe80::1".
     */
    private Map<String, String> parseFields(String str) {
        Map<String, String> map = new LinkedHashMap<>();
        if (str == null || str.isEmpty()) return map;
        String[] parts = str.split("\\|");
        for (String part : parts) {
            int idx = part.indexOf(':');
            // Parts with no colon, or with a colon in first position (an empty key), are dropped.
            if (idx > 0) {
                map.put(part.substring(0, idx), part.substring(idx + 1));
            }
        }
        return map;
    }

    /**
     * Returns the file's lines joined by "\n" with no trailing newline, an empty string for an
     * empty file, and null when the file is missing, unreadable or reading fails.
     */
    private String readFileContent(String path) {
        BufferedReader reader = null;
        try {
            File file = new File(path);
            if (!file.exists() || !file.canRead()) return null;

            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                // Closes the reader on every path, including early returns from the try block; a
                // failure while closing is ignored.
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ============================================================
    // 日志输出工具（便于调试）
    // ============================================================

    private void logCollectedItems(String collectorName, Map<String, String> items) {
        // Logs each collected entry at debug level, after a header giving the item count.
        if (items == null || items.isEmpty()) {
            Log.d(TAG, "[" + collectorName + "] collected 0 items");
            return;
        }
        Log.d(TAG, "[" + collectorName + "] collected " + items.size() + " items:");
        for (Map.Entry<String, String> e : items.entrySet()) {
            Log.d(TAG, "  " + e.getKey() + " = " + e.getValue());
        }
    }

    /**
     * Runs one collector, logs its duration and contents, and returns an empty map if it throws,
     * so one failing collector never stops the aggregate methods.
     */
    private Map<String, String> collectWithTiming(String name, java.util.concurrent.Callable<Map<String, String>> collector) {
        long start = System.currentTimeMillis();
        Map<String, String> result = new LinkedHashMap<>();
        try {
            result = collector.call();
        } catch (Throwable t) {
            Log.i(TAG, "[" + name + "] error: " + t.getMessage());
        }
        long elapsed = System.currentTimeMillis() - start;
        String msg = "[" + name + "] took " + elapsed + "ms";
        // Runs longer than 100 ms are logged at warning level with a "[SLOW]" marker; shorter ones
        // at debug level.
        if (elapsed > 100) {
            Log.w(TAG, msg + " [SLOW]");
        } else {
            Log.d(TAG, msg);
        }
        logCollectedItems(name, result);
        return result;
    }

    // ============================================================
    // 分组采集入口
    // Fast: 耗时较短的采集项
    // Slow: 耗时较长的采集项（文件 stat、反射等）
    // ============================================================

    /** 快速采集项 */
    public Map<String, String> collectAllFast() {
        // Runs the cheaper collectors in a fixed order and merges their maps, so if two collectors
        // wrote the same key the later one's value would win.
        Log.d(TAG, "===== collectAllFast START =====");
        long totalStart = System.currentTimeMillis();
        Map<String, String> all = new LinkedHashMap<>();

        all.putAll(collectWithTiming("collectVendorSettings", this::collectVendorSettings));
        all.putAll(collectWithTiming("collectBluetoothInfo", this::collectBluetoothInfo));
        all.putAll(collectWithTiming("collectLineNumber", this::collectLineNumber));
        all.putAll(collectWithTiming("collectSystemAccounts", this::collectSystemAccounts));
        all.putAll(collectWithTiming("collectSocSerialNumber", this::collectSocSerialNumber));
        all.putAll(collectWithTiming("collectNetworkInterfaces", this::collectNetworkInterfaces));
        all.putAll(collectWithTiming("collectBootCount", this::collectBootCount));
        all.putAll(collectWithTiming("collectPropertiesFileInfo", this::collectPropertiesFileInfo));
        all.putAll(collectWithTiming("collectBatteryAdvanced", this::collectBatteryAdvanced));
        all.putAll(collectWithTiming("collectAndroidIdVerification", this::collectAndroidIdVerification));
        all.putAll(collectWithTiming("collectMountInfo", this::collectMountInfo));

        long totalElapsed = System.currentTimeMillis() - totalStart;
        Log.d(TAG, "===== collectAllFast END, total " + all.size() + " items, " + totalElapsed + "ms =====");
        return all;
    }

    /** 慢速采集项 */
    public Map<String, String> collectAllSlow() {
        // Groups the path-stat matrix and the OAID lookup, which the group header marks as the
        // slower collectors.
        Log.d(TAG, "===== collectAllSlow START =====");
        long totalStart = System.currentTimeMillis();
        Map<String, String> all = new LinkedHashMap<>();

        all.putAll(collectWithTiming("collectSystemFileMatrix", this::collectSystemFileMatrix));
        all.putAll(collectWithTiming("collectOaid", this::collectOaid));

        long totalElapsed = System.currentTimeMillis() - totalStart;
        Log.d(TAG, "===== collectAllSlow END, total " + all.size() + " items, " + totalElapsed + "ms =====");
        return all;
    }

    // ============================================================
    // 统一采集入口（全部项）
    // ============================================================

    public Map<String, String> collectAll() {
        Log.d(TAG, "===== collectAll START =====");
        long totalStart = System.currentTimeMillis();
        Map<String, String> all = new LinkedHashMap<>();

        // Fast results go in first and slow results second, so any key produced by both keeps the
        // slow group's value.
        all.putAll(collectAllFast());
        all.putAll(collectAllSlow());

        long totalElapsed = System.currentTimeMillis() - totalStart;
        Log.d(TAG, "===== collectAll END, total " + all.size() + " items, " + totalElapsed + "ms =====");
        return all;
    }

}
