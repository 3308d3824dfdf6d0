/*
 * Returns device security info for an app. It prefers a stored preference value and otherwise
 * collects the info on the shared executor, waiting up to a caller-chosen timeout. Failures
 * surface as APSecException: CONTEXT_NULL when not ready or without context, code 1 when the
 * switch is off, 2 on interrupt, the task's code, or 99 when nothing came back.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.LogService;
import com.alipay.alipaysecuritysdk.api.legacy.tool.StringTool;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.ExecutorHolder;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;
import com.alipay.alipaysecuritysdk.modules.core.ModuleRegistry;
import com.alipay.alipaysecuritysdk.modules.core.SecInfoCollector;
import com.alipay.alipaysecuritysdk.modules.core.SecInfoTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class APDevSecInfo {

    public static String getDevSecInfo(String appName, int timeout) throws APSecException {
        LogService logger = LogHolder.logger;
        String tag = "SEC_SDK-secinfo";
        String msg = "getDevSecInfo IN #1";
        logger.i(tag, msg);
        if (!ModuleRegistry.getInstance().isReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        } else {
            // Lazily creates the shared SecInfoCollector with double-checked locking; the task
            // below receives it.
            if (SecInfoCollector.instance == null) {
                synchronized (SecInfoCollector.class) {
                    if (SecInfoCollector.instance == null) {
                        SecInfoCollector.instance = new SecInfoCollector();
                        ModuleRegistry.getInstance();
                    }
                }
            }
            SecInfoCollector secInfoCollector = SecInfoCollector.instance;

            long time = System.currentTimeMillis();
            // The switch defaults to on; when it is off, the call fails with code 1 before any
            // collection.
            if (!GlobalConfig.getGlobalSwitchBoolean("apsec_dev_sec_info_on", true)) {
                throw new APSecException(1);
            } else {
                Context context = ModuleRegistry.getInstance().context;
                if (context == null) {
                    throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
                } else {
                    String secInfo;
                    // A non-blank stored value is returned at once without starting a task.
                    secInfo = CommonUtils.getPrefValue(context, "si_pref", "76e4", "");
                    if (StringTool.isBlank(secInfo)) {
                        // result[0]: collected info, result[1]: error code
                        String[] result = new String[]{"", "0"};
                        CountDownLatch latch = new CountDownLatch(1);
                        // result and latch are shared with the task, so the checks below read
                        // whatever it has written by the time await returns.
                        ExecutorHolder.getInstance().executor.execute(new SecInfoTask(secInfoCollector, context, appName, result, latch));

                        try {
                            // Waits at most timeout ms and ignores the await result, so a timeout
                            // simply falls through to the checks. Example: a task that has written
                            // nothing yet leaves {"", "0"}, and the call throws code 99.
                            latch.await(timeout, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            throw new APSecException(2);
                        }

                        if (StringTool.isBlank(result[0])) {
                            if (!"0".equals(result[1])) {
                                // A code other than "0" must be numeric text, or parseInt throws
                                // NumberFormatException instead.
                                throw new APSecException(Integer.parseInt(result[1]));
                            } else {
                                throw new APSecException(99);
                            }
                        } else {
                            secInfo = result[0];
                            printDevSecInfo(time, secInfo);
                            return secInfo;
                        }
                    } else {
                        printDevSecInfo(time, secInfo);
                        return secInfo;
                    }
                }
            }
        }
    }

    private static void printDevSecInfo(long time, String secInfo) {
        String costMessage = "getDevSecInfo cost " + (System.currentTimeMillis() - time);
    }
}
