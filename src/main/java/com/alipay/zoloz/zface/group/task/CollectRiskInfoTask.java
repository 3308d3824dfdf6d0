/*
 * Runs the toolkit's checks on an IO thread and writes their results, as strings, into a map. The
 * map goes into the presenter's ext info under "riskInfo". The latch is counted down on that
 * thread after every check has run or one has thrown. So whoever waits on the latch sees the map
 * in place before continuing.
 */
package com.alipay.zoloz.zface.group.task;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.HashMap;
import java.util.Map;

import drabelio.ap.com.toolkit.utils.DebugDetector;
import drabelio.ap.com.toolkit.utils.DeviceIdCollector;
import drabelio.ap.com.toolkit.utils.FridaDetector;
import drabelio.ap.com.toolkit.utils.MagiskDetector;

/**
 * Adds the toolkit's risk checks (debugger, hooking, root, tampered device info) to the ext info,
 * off the calling thread as they read the process's files. Counts down whether or not they fail.
 */
public class CollectRiskInfoTask implements CollectBlobInfoTask {
    private static final String TAG = "CollectRiskInfoTask";

    @Override
    public void collect(final ZFaceGroupPresenter faceGroupPresenter) {
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> riskInfo = new HashMap<>();
                try {
                    riskInfo.put("debugFlags", String.valueOf(DebugDetector.detectAllDebugFlags(faceGroupPresenter.context)));
                    riskInfo.put("frida", String.valueOf(FridaDetector.detectFrida()));
                    riskInfo.put("magiskFlags", String.valueOf(MagiskDetector.detectAllMagiskIndicators(faceGroupPresenter.context)));
                    riskInfo.put("deviceInfoTampered", String.valueOf(DeviceIdCollector.isDeviceInfoTampered()));
                } catch (Throwable t) {
                    BioLog.e(TAG, t);
                    // String.valueOf turns a missing message into the text "null" instead of
                    // throwing.
                    riskInfo.put("error", String.valueOf(t.getMessage()));
                }
                if (faceGroupPresenter.mExtInfo != null) {
                    faceGroupPresenter.mExtInfo.put("riskInfo", riskInfo);
                }
                faceGroupPresenter.countDownLatch.countDown();
            }
        });
    }
}
