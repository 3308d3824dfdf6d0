/*
 * Runs eleven independent probes for signs of Frida in the current process and folds their results
 * into one bit mask. detectFrida calls each probe in a fixed order, adds one report line per
 * probe, sets that probe's bit on a hit, stores the mask in the static lastDetailBits for
 * getDetailBits, and logs the whole report as one warning. The probes read /proc files (maps,
 * task, fd, net/tcp), the environment and a few file paths, run netstat, and open loopback
 * sockets. The D-Bus probe first calls getLocalhostListeningPorts to choose its targets. Read and
 * socket failures inside the probes are logged and count as no hit.
 */
package drabelio.ap.com.toolkit.utils;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class FridaDetector {
    private static final String TAG = "FridaDetector";

    /**
     * Matched case-insensitively as substrings of the cached maps text in checkFridaLibraries.
     */
    private static final List<String> FRIDA_LIBRARIES = Arrays.asList("frida-gadget", "frida-agent", "libfrida-gadget", "libfrida-agent");
    // Frida 常用端口
    private static final int[] FRIDA_PORTS  = new int[] { 27042, 27043, 23946 };
    /**
     * A variable counts only when it is set to a non-empty value.
     */
    private static final List<String> FRIDA_ENV_VARS = Arrays.asList("FRIDA_SERVER", "FRIDA_AGENT", "FRIDA_GADGET");
    /**
     * A thread whose lowercased name contains any of these substrings is a hit on its own in
     * checkFridaThreads.
     */
    private static final List<String> FRIDA_UNIQUE_THREAD_NAMES = Arrays.asList(
            "frida",            // 通用前缀
            "pool-frida",
            "linjector",
            "frida-helper",
            "gum-js-loop"
    );
    // glib 通用线程名，单独判断，避免误报
    private static final List<String> GLIB_THREAD_NAMES = Arrays.asList("gmain", "gdbus");
    /**
     * Returns true when at least one probe hits. Every probe runs on every call, with no early
     * exit, so the call always costs the sum of all eleven: a netstat process, several /proc reads
     * and several loopback connects with timeouts.
     */
    public static boolean detectFrida() {
        // 在主线程调用时给出警告，可能导致ANR
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Only logs; the checks still run on the calling thread.
            Log.w(TAG, "detectFrida() called on main thread, this may cause ANR due to I/O and network operations");
        }

        // Collects every probe's outcome so the whole report goes out as a single log entry at the
        // end.
        StringBuilder detail = new StringBuilder();
        detail.append("\n========== Frida Detection Report ==========\n");

        // Bit layout: 0x01 libraries, 0x02 netstat, 0x04 env, 0x08 live maps, 0x10 files, 0x20
        // threads, 0x40 /proc/net/tcp, 0x80 memfd, 0x100 connect, 0x200 fd links, 0x400 D-Bus.
        int detailBitMask = 0;

        // 检测 maps 缓存中的 Frida 库名
        boolean hit0 = checkFridaLibraries();
        detail.append("[bit0] checkFridaLibraries (maps缓存中frida库名): ").append(hit0).append("\n");
        if (hit0) detailBitMask |= 0x01;

        // 检测 netstat 输出中的 Frida 端口
        boolean hit1 = checkFridaPorts();
        detail.append("[bit1] checkFridaPorts (netstat端口): ").append(hit1).append("\n");
        if (hit1) detailBitMask |= 0x02;

        // 检测 Frida 环境变量
        boolean hit2 = checkFridaEnvironment();
        detail.append("[bit2] checkFridaEnvironment (环境变量): ").append(hit2).append("\n");
        if (hit2) detailBitMask |= 0x04;

        // 实时读取 /proc/self/maps，绕过缓存，检测运行时内存映射中的 Frida 痕迹
        boolean hit3 = checkFridaMemoryMaps();
        detail.append("[bit3] checkFridaMemoryMaps (maps实时读取关键字): ").append(hit3).append("\n");
        if (hit3) detailBitMask |= 0x08;

        // 检测 Frida 文件痕迹：frida-server 等文件
        boolean hit4 = checkFridaArtifacts();
        detail.append("[bit4] checkFridaArtifacts (文件系统): ").append(hit4).append("\n");
        if (hit4) detailBitMask |= 0x10;

        // 检测 Frida 特有线程名：gmain、gum-js-loop、pool-frida 等
        boolean hit5 = checkFridaThreads();
        detail.append("[bit5] checkFridaThreads (线程名): ").append(hit5).append("\n");
        if (hit5) detailBitMask |= 0x20;

        // 检测本地 TCP 连接中是否存在 Frida 端口
        boolean hit6 = checkFridaTcpConnections();
        detail.append("[bit6] checkFridaTcpConnections (/proc/net/tcp直读): ").append(hit6).append("\n");
        if (hit6) detailBitMask |= 0x40;

        // 检测 memfd 匿名映射中的 Frida
        boolean hit7 = checkFridaMemfd();
        detail.append("[bit7] checkFridaMemfd (memfd匿名映射): ").append(hit7).append("\n");
        if (hit7) detailBitMask |= 0x80;

        // 连接 Frida 常用端口，判断是否能成功建立 TCP 连接
        boolean hit8 = checkFridaPortConnect();
        detail.append("[bit8] checkFridaPortConnect (socket连接探测): ").append(hit8).append("\n");
        if (hit8) detailBitMask |= 0x100;

        // 检测 /proc/self/fd 中是否有 Frida 的 memfd 或 linjector 相关的文件描述符符号链接
        boolean hit9 = checkFridaFdLinks();
        detail.append("[bit9] checkFridaFdLinks (/proc/self/fd符号链接): ").append(hit9).append("\n");
        if (hit9) detailBitMask |= 0x200;

        // 检测本地 TCP 端口上的 D-Bus 认证流程
        // 如果我们发 AUTH 收到 REJECTED，说明后面可能是 Frida Server
        boolean hit10 = checkFridaDbusAuth();
        detail.append("[bit10] checkFridaDbusAuth (D-Bus协议探测): ").append(hit10).append("\n");
        if (hit10) detailBitMask |= 0x400;

        // Assigned once, after all probes finish, so getDetailBits keeps returning the previous
        // call's mask until now. Example: hits from checkFridaLibraries and checkFridaThreads give
        // 0x01 | 0x20 = 0x21, logged as fridaDetail=33.
        lastDetailBits = detailBitMask;
        boolean result = (detailBitMask != 0);
        detail.append("========== RESULT: ").append(result).append(", fridaDetail=").append(lastDetailBits).append(" ==========\n");
        Log.w(TAG, detail.toString());

        return result;
    }

    // 最后一次 detectFrida() 调用时的位掩码
    private static int lastDetailBits = 0;

    /**
     * 获取最近一次检测的位掩码详情
     * 各位含义见 detectFrida() 中的报告
     */
    public static int getDetailBits() {
        // Returns 0 until detectFrida has completed at least once.
        return lastDetailBits;
    }

    // ========== 读取辅助 ==========

    /**
     * 直接读文件，读取失败则返回 null
     */
    private static String readFileDirect(String path) {
        // Declared outside the try so the finally block can close it whether reading succeeds or
        // throws.
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder(8192);
            reader = new BufferedReader(new FileReader(path));
            char[] buf = new char[1024];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            // An empty file yields "" rather than null, so callers can tell an empty read from a
            // failed one.
            return sb.toString();
        } catch (IOException e) {
            Log.d(TAG, "读取文件失败: " + path + " -> " + e.getMessage());
            // A missing or unreadable file (FileNotFoundException is an IOException) lands here.
            return null;
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ========== 检测方法 ==========

    // 缓存检测
    private static boolean checkFridaLibraries() {
        // The cached text comes from FileUtil; a null result is treated as a miss.
        String maps = FileUtil.getMapsContent();
        Log.d(TAG, "[1] getMapsContent长度: " + (maps != null ? maps.length() : "null"));
        if (maps != null) {
            for (String lib : FRIDA_LIBRARIES) {
                // Lowercasing both sides lets a mapping such as LIBFRIDA-AGENT.SO match the entry
                // "frida-agent".
                if (maps.toLowerCase().contains(lib.toLowerCase())) {
                    Log.d(TAG, "[1] 命中库名: " + lib);
                    return true;
                }
            }
        }
        return false;
    }

    // 端口检测
    private static boolean checkFridaPorts() {
        String netstatOutput = readNetstatOutput();
        Log.d(TAG, "[2] netstat输出长度: " + (netstatOutput != null ? netstatOutput.length() : "null"));
        if (netstatOutput != null) {
            for (int port : FRIDA_PORTS) {
                if (netstatOutput.contains(":" + port)) {
                    Log.d(TAG, "[2] netstat命中端口: " + port);
                    return true;
                }
            }
        }
        return false;
    }

    // 环境变量检测
    private static boolean checkFridaEnvironment() {
        for (String var : FRIDA_ENV_VARS) {
            String val = System.getenv(var);
            // A variable that is set but empty is skipped, the same as one that is unset.
            if (val != null && !val.isEmpty()) {
                Log.d(TAG, "[3] 命中环境变量: " + var + "=" + val);
                return true;
            }
        }
        return false;
    }

    // 实时读取 /proc/self/maps，绕过缓存检测
    private static boolean checkFridaMemoryMaps() {
        // "gadget" matches any mapped path containing that word, not only Frida's own libraries.
        final String[] keywords = { "frida", "gum-js-loop", "pool-frida", "gadget" };
        try {
            // Reads the live file on every call, unlike checkFridaLibraries, which uses FileUtil's
            // cached copy.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            int lineCount = 0;
            while ((line = reader.readLine()) != null) {
                lineCount++;
                String lowerLine = line.toLowerCase();
                for (String keyword : keywords) {
                    if (lowerLine.contains(keyword)) {
                        Log.d(TAG, "[4] maps实时读取命中关键字: " + keyword + ", line=" + line);
                        // The reader is closed before the early return, because no finally block
                        // closes it.
                        reader.close();
                        return true;
                    }
                }
            }
            reader.close();
            Log.d(TAG, "[4] maps实时读取完毕, 共" + lineCount + "行, 无命中");
        } catch (IOException e) {
            Log.e(TAG, "[4] 实时读取maps失败: " + e.getMessage());
        }
        return false;
    }

    // 检测 Frida 留在文件系统上的痕迹
    private static boolean checkFridaArtifacts() {
        final String[] fridaPaths = {
                "/data/local/tmp/frida-server",
                "/data/local/tmp/frida",
                "/data/local/tmp/re.frida.server",
                "/system/bin/frida-server",
                "/system/xbin/frida-server",
                "/system/frida-server",
                "/data/app/re.frida.server",
                "/data/data/re.frida.server",
        };
        // The first existing path ends the scan; the order of the array only decides which path is
        // logged.
        for (String path : fridaPaths) {
            File file = new File(path);
            // A path the app cannot see counts as absent, so a miss here does not prove the file
            // is missing.
            if (file.exists()) {
                Log.d(TAG, "[5] 命中文件: " + path);
                return true;
            }
        }
        return false;
    }

    // 检测 Frida 注入的线程名
    private static boolean checkFridaThreads() {
        File taskDir = new File("/proc/self/task");
        // listFiles returns null when the directory cannot be listed; that case is a miss.
        File[] tasks = taskDir.listFiles();
        if (tasks == null) {
            Log.d(TAG, "[6] /proc/self/task 不可读");
            return false;
        }

        Log.d(TAG, "[6] 线程数: " + tasks.length);
        StringBuilder allThreadNames = new StringBuilder();
        boolean hasGmain = false, hasGdbus = false, hasAgentThread = false;
        int glibCount = 0;

        for (File task : tasks) {
            // Each entry under /proc/self/task is named by a thread id, so this builds that
            // thread's own comm path.
            String commPath = "/proc/self/task/" + task.getName() + "/comm";
            String comm = readFileDirect(commPath);
            if (comm == null) {
                // comm 读不到，尝试 status 里的 Name
                String statusPath = "/proc/self/task/" + task.getName() + "/status";
                String status = readFileDirect(statusPath);
                if (status != null) {
                    for (String line : status.split("\n")) {
                        if (line.startsWith("Name:")) {
                            // "Name:" is five characters long, so a line such as "Name:\tgmain"
                            // gives "gmain" after trim.
                            comm = line.substring(5).trim();
                            break;
                        }
                    }
                }
            }
            if (comm != null) {
                // The comm file ends with a newline; trimming removes it so exact-looking names
                // still match.
                String lower = comm.trim().toLowerCase();
                allThreadNames.append(lower).append(", ");

                // 唯一名：直接命中即 Frida
                for (String name : FRIDA_UNIQUE_THREAD_NAMES) {
                    // The first unique name returns at once, so the list of all thread names is
                    // logged only when no unique name was found.
                    if (lower.contains(name)) {
                        Log.d(TAG, "[6] 命中唯一Frida线程名: " + lower + " (规则: " + name + ")");
                        return true;
                    }
                }
                // GLib 线程名：单独一个不算，只参与下面的组合判断和计数
                for (String glibName : GLIB_THREAD_NAMES) {
                    // A single thread whose name contains both GLib names adds two to glibCount.
                    if (lower.contains(glibName)) {
                        glibCount++;
                        if (glibName.equals("gmain")) hasGmain = true;
                        if (glibName.equals("gdbus")) hasGdbus = true;
                    }
                }
                if (lower.contains("agent-thread")) hasAgentThread = true;
            }
        }

        Log.d(TAG, "[6] 所有线程名: " + allThreadNames.toString());

        // 组合检测：至少两个不同的 Frida-specific 线程名共存
        if (hasGmain && hasGdbus) {
            Log.d(TAG, "[6] 组合检测: gmain+gdbus同时存在");
            return true;
        }
        if (hasGmain && hasAgentThread) {
            Log.d(TAG, "[6] 组合检测: gmain+agent-thread同时存在");
            return true;
        }

        // 降级检测：GLib 线程数达到 3 个及以上
        if (glibCount >= 3) {
            Log.d(TAG, "[6] GLib线程数异常: " + glibCount);
            return true;
        }

        return false;
    }

    // 检测本地 TCP 连接中是否存在 Frida 端口
    private static boolean checkFridaTcpConnections() {
        // The IPv4 and IPv6 tables are read in turn; a table that cannot be read is skipped rather
        // than ending the check.
        final String[] tcpFiles = { "/proc/net/tcp", "/proc/net/tcp6" };

        for (String path : tcpFiles) {
            String content = readFileDirect(path);
            if (content == null) {
                Log.d(TAG, "[7] 读取失败: " + path);
                continue;
            }
            Log.d(TAG, "[7] " + path + " 长度: " + content.length());

            String[] lines = content.split("\n");
            for (String line : lines) {
                String trimmed = line.trim();
                for (int port : FRIDA_PORTS) {
                    // The kernel prints ports as four uppercase hex digits. For example, 27042
                    // formats as "69A2", so the test looks for ":69A2 ".
                    String hexPort = String.format("%04X", port);
                    // The trailing space ties the match to the end of an address field, so the
                    // port is compared as a whole four-digit field, in either the local or the
                    // remote column.
                    if (trimmed.contains(":" + hexPort + " ")) {
                        Log.d(TAG, "[7] 命中端口: " + port + " (" + hexPort + "), line=" + trimmed);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // memfd匿名映射检测
    private static boolean checkFridaMemfd() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The memfd and deleted-file keywords are compared in lowercase, while "r-xp" is
                // tested on the original line.
                String lower = line.toLowerCase();
                // memfd: 条目：
                // 1. 包含 frida/gum/agent → 确认命中
                if (lower.contains("memfd:") && (lower.contains("frida") || lower.contains("gum") ||  lower.contains("agent"))) {
                    Log.d(TAG, "[8] memfd命中: " + line);
                    reader.close();
                    return true;
                }
                // 2. 已删除的 .so + r-xp + 包含 frida 等关键词
                if (lower.contains("(deleted)") && lower.contains(".so")
                        && line.contains("r-xp") && (lower.contains("frida") || lower.contains("gum") || lower.contains("agent"))) {
                    Log.d(TAG, "[8] deleted .so命中: " + line);
                    reader.close();
                    return true;
                }
                // 3. 可疑：memfd 匿名可执行映射（排除 JIT cache）
                if (lower.contains("memfd:") && !lower.contains("jit-cache")
                        && line.contains("r-xp")) {
                    Log.d(TAG, "[8] 可疑memfd可执行映射: " + line);
                    reader.close();
                    return true;
                }
            }
            reader.close();
        } catch (IOException e) {
            // On a read error after opening, the reader is not closed here, and the probe reports
            // a miss.
            Log.e(TAG, "[8] 读取maps失败: " + e.getMessage());
        }
        return false;
    }

    // socket 连接探测：任一 Frida 常用端口能建立 TCP 连接即命中
    private static boolean checkFridaPortConnect() {
        for (int port : FRIDA_PORTS) {
            try {
                Socket socket = new Socket();
                // Each port gets at most 200 ms. A refused connection fails at once, so the worst
                // case across the three ports is about 600 ms.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                // Only whether the connection opened matters; nothing is sent.
                socket.close();
                Log.d(TAG, "[9] socket连接成功, 端口: " + port);
                return true;
            } catch (IOException e) {
                Log.d(TAG, "[9] socket连接失败, 端口: " + port + " -> " + e.getMessage());
            }
        }
        return false;
    }

    // fd 符号链接检测
    // 命中条件：链接目标包含 frida、linjector，或同时包含 memfd: 与 agent
    private static boolean checkFridaFdLinks() {
        File fdDir = new File("/proc/self/fd");
        File[] fds = fdDir.listFiles();
        if (fds == null) {
            Log.d(TAG, "[10] /proc/self/fd 不可读");
            return false;
        }
        Log.d(TAG, "[10] fd数量: " + fds.length);
        for (File fd : fds) {
            try {
                // Resolves the fd's symlink to its target, such as a file path or a memfd name.
                String canonicalPath = fd.getCanonicalPath();
                String lower = canonicalPath.toLowerCase();
                if (lower.contains("frida")
                        || lower.contains("linjector")
                        || (lower.contains("memfd:") && lower.contains("agent"))) {
                    Log.d(TAG, "[10] fd链接命中: " + fd.getName() + " -> " + canonicalPath);
                    return true;
                }
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    // D-Bus 协议级别探测
    // 步骤：
    // 1. 发现所有在 localhost 上 LISTEN 的 TCP 端口
    // 2. 对每个端口发送 D-Bus AUTH 认证头
    // 3. 如果收到 "REJECTED"，说明该端口运行 D-Bus 服务——可能是 Frida Server
    private static boolean checkFridaDbusAuth() {
        // Ports are probed in the order they were found: /proc/net/tcp first, then tcp6.
        List<Integer> listeningPorts = getLocalhostListeningPorts();
        Log.d(TAG, "[11] localhost监听端口数: " + listeningPorts.size() + ", ports=" + listeningPorts);

        for (int port : listeningPorts) {
            if (probeDbusAuth(port)) {
                Log.d(TAG, "[11] D-Bus AUTH命中, 端口: " + port);
                return true;
            }
        }
        return false;
    }

    // 从 /proc/net/tcp 和 tcp6 中发现所有在 localhost 上 LISTEN 的端口
    private static List<Integer> getLocalhostListeningPorts() {
        List<Integer> ports = new ArrayList<>();
        final String[] tcpFiles = { "/proc/net/tcp", "/proc/net/tcp6" };

        for (String path : tcpFiles) {
            String content = readFileDirect(path);
            if (content == null) continue;

            String[] lines = content.split("\n");
            for (String line : lines) {
                String trimmed = line.trim();
                // 0A is the LISTEN value in the st column. Surrounding spaces keep it from
                // matching inside hex addresses.
                if (trimmed.contains(" 0A ")) {
                    String[] parts = trimmed.split("\\s+");
                    // parts[0] is the slot number, such as "0:", and parts[1] is the local address
                    // and port.
                    if (parts.length >= 4) {
                        String localAddr = parts[1]; // hex (e.g. "0100007F:C61A")
                        // 只取 localhost 的条目
                        if (localAddr.startsWith("0100007F:")
                                || localAddr.startsWith("00000000000000000000000001000000:")
                                || localAddr.startsWith("0000000000000000FFFF00000100007F:")) {
                            try {
                                String portHex = localAddr.split(":")[1];
                                // Example: "0100007F:C61A" gives the port hex "C61A", which parses
                                // to 50714.
                                int port = Integer.parseInt(portHex, 16);
                                // A port listed in both tcp and tcp6 is kept once. Port 0 is
                                // dropped.
                                if (port > 0 && !ports.contains(port)) {
                                    ports.add(port);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
        return ports;
    }

    // 对指定端口发 D-Bus AUTH 探测，收到 REJECTED 则返回 true
    private static boolean probeDbusAuth(int port) {
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            // A read that waits longer than 300 ms throws SocketTimeoutException, which is an
            // IOException, so a silent port counts as a miss. The worst case per port is about 500
            // ms.
            socket.setSoTimeout(300);

            // 格式: \0AUTH\r\n
            OutputStream out = socket.getOutputStream();
            out.write(0); // 空字节开始
            out.write("AUTH\r\n".getBytes());
            out.flush();

            InputStream in = socket.getInputStream();
            byte[] buf = new byte[128];
            // Only one read is made, of at most 128 bytes, so the test sees only the first chunk
            // of the reply.
            int n = in.read(buf);
            if (n > 0) {
                String resp = new String(buf, 0, n);
                Log.d(TAG, "[11] 端口 " + port + " 响应: " + resp.trim());
                // 回复以 REJECTED / REJECT 开头视为命中
                if (resp.startsWith("REJECTED") || resp.startsWith("REJECT")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            Log.d(TAG, "[11] 端口 " + port + " 探测失败: " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the early return true, so no probe socket stays open.
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Used only by checkFridaPorts. Returns the whole text of "netstat -tan" as one string, or
     * null.
     */
    private static String readNetstatOutput() {
        try {
            Process process = Runtime.getRuntime().exec("netstat -tan");
            // "\\A" makes the whole stream a single token. Returns null when the command cannot
            // start or prints nothing. The scanner closes the stream, and the process is ended.
            try (Scanner s = new Scanner(process.getInputStream()).useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : null;
            } finally {
                process.destroy();
            }
        } catch (IOException e) {}

        return null;
    }
}
