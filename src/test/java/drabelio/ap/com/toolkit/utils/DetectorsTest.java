package drabelio.ap.com.toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetectorsTest {

    @Test
    public void fridaIsALoopbackListenerOnItsPort() throws Exception {
        assertFalse(FridaDetector.detectFrida());
        assertEquals(0, FridaDetector.getDetailBits());
        try (ServerSocket server = new ServerSocket(27042, 5, InetAddress.getLoopbackAddress())) {
            assertTrue(FridaDetector.detectFrida());
            // /proc/net/tcp (0x40) and the connect probe (0x100) see it; netstat (0x02) where installed.
            assertEquals(0x140, FridaDetector.getDetailBits() & ~0x02);
        }
    }

    @Test
    public void magiskPackagesAndPropertiesSetTheirBits() {
        Application app = RuntimeEnvironment.getApplication();
        // Bit 1 compares the /proc mount files' times, which differ on some hosts.
        assertEquals(0, MagiskDetector.detectAllMagiskIndicators(app) & ~1);
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk.stub";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        ShadowSystemProperties.override("ro.magisk.versioncode", "27000");
        assertTrue(MagiskDetector.detectMagiskPackages(app));
        assertEquals(4 | 32, MagiskDetector.detectAllMagiskIndicators(app) & ~1);
    }

    @Test
    public void debugFlagsAndDescription() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(DebugDetector.DEBUG_FLAG_NONE, DebugDetector.detectAllDebugFlags(app));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(DebugDetector.DEBUG_FLAG_DEBUGGABLE, DebugDetector.detectAllDebugFlags(app));

        assertEquals("未检测到调试器", DebugDetector.getDebugStatusDescription(DebugDetector.DEBUG_FLAG_NONE));
        assertEquals("主进程被调试器附加; 任务被调试器附加; ", DebugDetector.getDebugStatusDescription(
                DebugDetector.DEBUG_FLAG_TRACER_PID | DebugDetector.DEBUG_FLAG_TASK_TRACER_PID | DebugDetector.DEBUG_FLAG_JDWP));
        assertEquals("", DebugDetector.getDebugStatusDescription(DebugDetector.DEBUG_FLAG_DEBUGGABLE));
    }
}
