/*
 * Applies a color configuration on a worker thread after a delay. It sleeps in 50 ms steps for the
 * configured number of seconds, then applies the configuration through ColorDataLoader between a
 * crash-guard start and release. A non-zero result is reported with its elapsed time under the
 * update scene. Any exception, including an interrupt during the wait, ends the task silently.
 */
package com.alipay.alipaysecuritysdk.sign.legacy.manager;

import com.alipay.alipaysecuritysdk.common.legacy.guard.bridge.CrashGuardJNIBridge;
import com.alipay.alipaysecuritysdk.modules.core.CrashGuardHelper;
import com.alipay.alipaysecuritysdk.modules.core.ColorDataLoader;
import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;

import java.util.HashMap;

public class ColorCodeUpdateTask implements Runnable {
  public final int delaySeconds;
  public final String colorConfig;
  public final String updateScene;

  /**
   * The manager argument is not stored; only the delay, configuration and scene are kept for run.
   */
  public ColorCodeUpdateTask(SignManager manager, int delaySeconds, String colorConfig, String updateScene)
  {
    this.delaySeconds = delaySeconds;
    this.colorConfig = colorConfig;
    this.updateScene = updateScene;
  }

  @Override
  public void run()
  {
    try
    {
      // Example: delaySeconds 20 gives 20000 ms, which is 400 sleeps of 50 ms; a delay of zero or
      // less skips the wait entirely.
      int millis = 1000 * delaySeconds;
      while (millis > 0) {
        Thread.sleep(50L);
        millis -= 50;
      }
      double start = System.currentTimeMillis();
      CrashGuardHelper.getInstance().getClass();
      // Start and release use the same tag, bracketing only the applyColorCode call.
      CrashGuardJNIBridge.startCrashGuard("8e81ac");
      int ret = ColorDataLoader.applyColorCode(colorConfig, -1);
      CrashGuardHelper.getInstance().getClass();
      CrashGuardJNIBridge.releaseCrashGuard("8e81ac");
      double end = System.currentTimeMillis();
      // A zero result is treated as success and produces no report; only non-zero results are
      // reported.
      if (ret != 0) {
        String cost = String.valueOf(end - start);
        String error = String.valueOf(ret);
        HashMap<String, String> params = new HashMap<>();
        params.put("cost", cost);
        params.put("error", error);
        String log = (new StringBuilder()).append("color_info: update ").append(updateScene).append(" ")
                .append(cost).append(" ").append(ret).toString();
        MonitorReporter.report("color_info", "update", updateScene, params);
      }
      return;
    }
    catch (Exception exception)
    {
    }
  }
}
