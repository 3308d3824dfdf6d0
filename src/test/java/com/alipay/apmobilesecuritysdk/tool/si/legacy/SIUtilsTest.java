/*
 * Runs three SIUtils reports under Robolectric and checks that each one writes exactly one line to
 * the MonitorReporter log tag, in call order, with the exact text pinned.
 */
package com.alipay.apmobilesecuritysdk.tool.si.legacy;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SIUtilsTest {

    @Test
    public void threeReportsReachTheMonitor() {
        SIUtils.onSIInit(0, 120, 45);
        SIUtils.onSIVerifyPathResult(null);
        SIUtils.onSIVerifyResult("apk", "CN=app", null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MonitorReporter");
        assertEquals(3, logs.size());
        // After action, the keys print in alphabetical order. The arguments 0, 120 and 45 come out
        // as ret, total_time and image_time, and null arguments print as the word null.
        assertEquals("UC_SI_MONITOR|1|si|action=init|image_time=45|ret=0|total_time=120", logs.get(0).msg);
        assertEquals("UC_SI_MONITOR|1|si|action=apkPath|path=null", logs.get(1).msg);
        assertEquals("UC_SI_MONITOR|1|si|action=verify|cname=CN=app|iname=null|type=apk", logs.get(2).msg);
    }
}
