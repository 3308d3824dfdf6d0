/*
 * Detects debugging by reading the TracerPid field of the process and main-thread status files
 * under /proc. It also queries android.os.Debug and the app's debuggable flag. Each check sets its
 * own bit in an int mask. detectDebug combines the two /proc checks and detectAllDebugFlags adds
 * the other three. getDebugStatusDescription renders only the two /proc bits as text.
 */
package drabelio.ap.com.toolkit.utils;

import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 调试器检测器
 * 用于检测应用是否被调试器附加或连接
 */
public class DebugDetector {

    private static final String TAG = "DebugDetector";

    // 调试状态常量
    public static final int DEBUG_FLAG_NONE = 0;
    /**
     * Each flag is a separate bit, so results can be OR-ed together and tested one by one. Bit 0
     * is unused, so the flags start at 0x02.
     */
    public static final int DEBUG_FLAG_TRACER_PID = 1 << 1;      // 主进程被调试器附加 (0x02)
    public static final int DEBUG_FLAG_TASK_TRACER_PID = 1 << 2; // 任务被调试器附加 (0x04)
    public static final int DEBUG_FLAG_DEBUGGABLE = 1 << 3;      // 应用是可调试的 (0x08)
    public static final int DEBUG_FLAG_WAITING_DEBUGGER = 1 << 4; // 等待调试器 (0x10)
    public static final int DEBUG_FLAG_JDWP = 1 << 5;            // JDWP连接 (0x20)

    /**
     * 读取TracerPid值
     * @param procPath 文件路径
     * @return TracerPid值，0表示无附加或读取失败
     */
    private static int readTracePid(String procPath) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(procPath));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // Index 11 skips "TracerPid:" (ten characters) plus one separator character,
                    // and trim drops any remaining whitespace. "TracerPid:\t1234" yields 1234.
                    String pidStr = line.substring(11).trim();
                    return Integer.parseInt(pidStr);
                }
            }
        } catch (IOException | NumberFormatException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // A missing file, a missing field or an unparsable number all return 0, which reads the
        // same as not traced.
        return 0;
    }

    /**
     * 方法1：检查 /proc/self/status 中的 TracerPid 字段
     * @return true表示检测到调试器附加
     */
    public static boolean detectTracePid() {
        int pid = readTracePid("/proc/self/status");
        return pid != 0;
    }

    /**
     * 方法2：检查任务级别的 TracerPid 字段
     * @return true表示检测到任务被调试器附加
     */
    public static boolean detectTaskTracerPid() {
        long pid = android.os.Process.myPid();
        // A task id equal to the pid is the main thread. For pid 4321 this reads
        // "/proc/4321/task/4321/status".
        String procPath = String.format("/proc/%d/task/%d/status", pid, pid);
        int tracePid = readTracePid(procPath);
        return tracePid != 0;
    }

    /**
     * 综合检测方法：同时使用两种方法进行检测
     * @return 返回检测到的调试标志位组合
     */
    public static int detectDebug() {
        int result = DEBUG_FLAG_NONE;

        if (detectTracePid()) {
            result |= DEBUG_FLAG_TRACER_PID;
        }

        if (detectTaskTracerPid()) {
            result |= DEBUG_FLAG_TASK_TRACER_PID;
        }

        return result;
    }

    public static String getDebugStatusDescription(int debugFlags) {
        StringBuilder sb = new StringBuilder();

        if ((debugFlags & DEBUG_FLAG_TRACER_PID) != 0) {
            sb.append("主进程被调试器附加; ");
        }
        if ((debugFlags & DEBUG_FLAG_TASK_TRACER_PID) != 0) {
            sb.append("任务被调试器附加; ");
        }
        // The text covers only the two /proc bits and the zero case. A mask of 0x08 alone produces
        // an empty string.
        if (debugFlags == DEBUG_FLAG_NONE) {
            sb.append("未检测到调试器");
        }

        return sb.toString();
    }
    public static boolean isAppDebuggable(Context context) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    public static boolean isWaitingForDebugger() {
        return Debug.waitingForDebugger();
    }
    public static boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }
    /**
     * Starts from the /proc result and ORs in the other three checks. Only debuggable and
     * connected together give 0x08 | 0x20 = 0x28.
     */
    public static int detectAllDebugFlags(Context context) {
        int result = detectDebug();

        if (isAppDebuggable(context)) {
            result |= DEBUG_FLAG_DEBUGGABLE;
        }

        if (isWaitingForDebugger()) {
            result |= DEBUG_FLAG_WAITING_DEBUGGER;
        }

        if (isDebuggerConnected()) {
            result |= DEBUG_FLAG_JDWP;
        }

        return result;
    }
}
