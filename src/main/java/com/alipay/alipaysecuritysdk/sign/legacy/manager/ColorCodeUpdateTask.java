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

  public ColorCodeUpdateTask(SignManager manager, int delaySeconds, String colorConfig, String updateScene)
  {
    this.delaySeconds = delaySeconds;
    this.colorConfig = colorConfig;
    this.updateScene = updateScene;
  }

  @Override
  public void run()
  {
    // Every exception is swallowed, so the executor thread never sees a failure.
    try
    {
      // Waits delaySeconds in 50 ms slices, e.g. 20 s is 400 sleeps; a zero or negative delay
      // applies at once, and an interrupt ends the task without applying.
      int i = 1000 * delaySeconds;
      while (i > 0) {
        Thread.sleep(50L);
        i -= 50;
      }
      double d1 = System.currentTimeMillis();
      CrashGuardHelper.getInstance().getClass();
      CrashGuardJNIBridge.startCrashGuard("8e81ac");
      int k = ColorDataLoader.applyColorCode(colorConfig, -1);
      CrashGuardHelper.getInstance().getClass();
      CrashGuardJNIBridge.releaseCrashGuard("8e81ac");
      double d2 = System.currentTimeMillis();
      // Only a non-zero result from applyColorCode is reported, with the elapsed milliseconds as
      // cost.
      if (k != 0) {
        String cost = String.valueOf(d2 - d1);
        String error = String.valueOf(k);
        HashMap<String, String> params = new HashMap<>();
        params.put("cost", cost);
        params.put("error", error);
        String log = (new StringBuilder()).append("color_info: update ").append(updateScene).append(" ")
                .append(cost).append(" ").append(k).toString();
        MonitorReporter.report("color_info", "update", updateScene, params);
      }
      return;
    }
    catch (Exception exception)
    {
    }
  }
}
