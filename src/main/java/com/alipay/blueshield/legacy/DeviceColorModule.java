/*
 * Bridges color-info requests to native event calls on EdgeNativeBridge and records each outcome
 * with MonitorReporter. The getColorInfo and getColorLabel overloads funnel into their fullest
 * forms and fill in defaults. updateColorCode and updateColorLabel are gated by bits of the global
 * switch edge_device_color_update_switch. They schedule the actual apply on the shared
 * ExecutorHolder executor after a delay, so they return before any work is done. initialize starts
 * a "pull" code update.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.ColorDataLoader;
import com.alipay.alipaysecuritysdk.modules.core.ExecutorHolder;
import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceColorModule implements IDeviceColorModule
{

  private static final int SLEEP_SECTION = 50;


  @Override
  public int initialize(Context ctx)
  {
    // The "pull" scene waits 20 seconds before applying, and initialize returns 0 whether or not
    // the switch allows the update.
    updateColorCode("pull");
    return 0;
  }

  /**
   * Returns true when every bit of flag is set in the switch value; e.g. switch "3" with flag 2
   * gives 3 & 2 = 2, so the update is off.
   */
  private static boolean isSwitchClose(int flag)
  {
    String switchStr = GlobalConfig.getGlobalSwitch("edge_device_color_update_switch");
    int switchInt = Integer.parseInt(switchStr);
    return ((switchInt & flag) == flag);
  }

  @Override
  public int finitialize()
  {
    return 0;
  }

  @Override
  public String getColorInfo(int flag, String bizId, String bizValue, Map<String, String> extraMap)
  {
    // An empty context is used when the caller gives none.
    return getColorInfo("", flag, bizId, bizValue, extraMap);
  }

  @Override
  public String getColorInfo(String context, int flag, String bizId, String bizValue, Map<String, String> extraMap)
  {
    String edgeTrace = null;
    String appId = null;
    String mode = null;
    // The three routing keys are read and then removed from the caller's own map, so they never
    // reach the monitoring parameters merged in later.
    if ((extraMap != null) && (!extraMap.isEmpty()))
    {
      edgeTrace = extraMap.get("edge-traceID");
      appId = extraMap.get("appid");
      mode = extraMap.get("mode");
      extraMap.remove("edge-traceID");
      extraMap.remove("appid");
      extraMap.remove("mode");
    }

    String result = "";
    EdgeException exception = null;
    double start = System.currentTimeMillis();
    try
    {
      // Arguments are packed in the order flag, context, bizId, bizValue bytes (empty for null)
      // and mode. Mode is 1 only for the exact string "1".
      result = (String) EdgeNativeBridge.scpInvokeEvent(-385037678,
              new Object[] { Integer.valueOf(flag), context, bizId, (bizValue != null ? bizValue : "").getBytes() , Integer.valueOf("1".equals(mode) ? 1 : 0) });
    }
    catch (EdgeException e)
    {
      exception = e;
    }
    double end = System.currentTimeMillis();

    // Lengths count characters of the input and output. On a native error, retlen is reported as 0
    // regardless of these values.
    int bizLength = bizValue != null ? bizValue.length() : 0;
    int retLength = result != null ? result.length() : 0;
    // On an EdgeException the result stays "" and the exception's error code is reported, so the
    // caller gets "" rather than an exception.
    if (exception != null)
    {
      String cost = String.valueOf(end - start);
      String error = String.valueOf(exception.getErrorCode());
      String bizlen = String.valueOf(bizLength);
      String retlen = String.valueOf(0);
      Map<String, String> params = new HashMap<String, String>();
      params.put("cost", cost);
      params.put("error", error);
      params.put("bizlen", bizlen);
      params.put("retlen", retlen);
      params.put("trace", CommonUtils.safeString(edgeTrace));
      params.put("appid", CommonUtils.safeString(appId));
      params.put("mode", String.valueOf("1".equals(mode) ? 1 : 0));
      // Leftover extra-map entries are merged last, so a key such as "cost" in the map replaces
      // the computed value.
      if ((extraMap != null) && (!extraMap.isEmpty()))
      {
        params.putAll(extraMap);
      }
      String info = CommonUtils.safeString(bizId);
      MonitorReporter.report("color_info", "invoke", info, params);
      return result;
    }

    String cost = String.valueOf(end - start);
    String error = String.valueOf(0);
    String bizlen = String.valueOf(bizLength);
    String retlen = String.valueOf(retLength);
    Map<String, String> params = new HashMap<String, String>();
    params.put("cost", cost);
    params.put("error", error);
    params.put("bizlen", bizlen);
    params.put("retlen", retlen);
    params.put("trace", CommonUtils.safeString(edgeTrace));
    params.put("appid", CommonUtils.safeString(appId));
    params.put("mode", String.valueOf("1".equals(mode) ? 1 : 0));
    if ((extraMap != null) && (!extraMap.isEmpty()))
    {
      params.putAll(extraMap);
    }
    MonitorReporter.report("color_info", "invoke", CommonUtils.safeString(bizId), params);

    return result;
  }

  @Override
  public String getColorLabel(int flag)
  {
    // Defaults to an empty context with no bizId and no extras.
    return getColorLabel(flag, "", null, null);
  }

  @Override
  public String getColorLabel(int flag, String context)
  {
    return getColorLabel(flag, context, null, null);
  }

  @Override
  public String getColorLabel(int flag, String context, String bizId, Map<String, String> extraMap)
  {
    String label = "";
    try {
      // Only flag, context and bizId reach the native call, and extraMap is ignored. On failure
      // the empty label is returned and only the error code is reported.
      label  = (String) EdgeNativeBridge.scpInvokeEvent(-1265978226, flag, context, bizId);
    } catch (EdgeException e){
      String error = String.valueOf(e.getErrorCode());
      Map<String, String> params = new HashMap<>();
      params.put("error", error);

      MonitorReporter.report("color_label", "interface", CommonUtils.safeString(bizId), params);
    }

    return label;
  }

  //初始化色码，返回值 1 标识成功，-1 标识失败
  @Override
  public synchronized int initColorInfo(int flag)
  {
    int ret = -1;
    String result = null;
    int error = 0;
    double start = System.currentTimeMillis();
    try {
      result  = (String) EdgeNativeBridge.scpInvokeEvent(
              402313584, flag);

    } catch (EdgeException e){
      error = e.getErrorCode();
      result = null;
    }
    // Success means the native call returned a non-empty string. A null or empty result, or an
    // EdgeException, yields -1.
    ret = result != null && result.length() > 0 ? 1 : -1;
    double end = System.currentTimeMillis();
    String cost = String.valueOf(end - start);
    String errorCode = String.valueOf(error);
    // The returned string is reported as "salt", or as empty when the call produced nothing.
    String salt = CommonUtils.safeString(result);
    Map<String, String> params = new HashMap<String, String>();
    params.put("cost", cost);
    params.put("error", errorCode);
    params.put("salt", salt);
    MonitorReporter.report("color_info", "init", "", params);
    return ret;
  }

  @Override
  public void updateColorLabel(String context, String label)
  {
    long start = System.currentTimeMillis();
    try
    {
      // Bit 1 of the switch disables label updates, while updateColorCode checks bit 2.
      if (!isSwitchClose(1))
      {
        // The label must be JSON; a parse failure is caught below and only printed. A missing or
        // empty "color" field schedules nothing.
        JSONObject json = new JSONObject(label);
        final String color = json.optString("color", "");
        if ((color != null) && (color.length() != 0))
        {
          int delay = 1;
          // Here the long 20-second delay is for the "static" context; every other context waits 1
          // second.
          if ("static".equals(context)) {
            delay = 20;
          }
          ExecutorHolder holder =  ExecutorHolder.getInstance();

          // Final copies let the anonymous Runnable capture these values.
          final  String finalContext = context;
          final  int delaySeconds = delay;
          holder.executor.execute(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                int millis = 1000 * delaySeconds;
                while (millis > 0) {
                  // Sleeping in 50 ms slices means an interrupt throws InterruptedException. That
                  // exception is caught below, so the label is then never applied.
                  Thread.sleep(SLEEP_SECTION);
                  millis -= SLEEP_SECTION;
                }
                double start = System.currentTimeMillis();
                int ret = ColorDataLoader.applyColorLabel(color, -1);
                double end = System.currentTimeMillis();
                // Only non-zero results are reported, under the context that requested the update.
                if (ret != 0)
                {
                  String cost = String.valueOf(end - start);
                  String error = String.valueOf(ret);
                  Map<String, String> params = new HashMap<String, String>();
                  params.put("cost", cost);
                  params.put("error", error);
                  String log = "color_label: update " + finalContext + " " + cost + " " + ret;
                  MonitorReporter.report("color_label", "update", finalContext, params);
                }
              }
              catch (Exception e){}
            }
          });
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void updateColorCode(String context)
  {
    // A null code makes the worker fall back to the globally configured code.
    updateColorCode(context, null);
  }

  //更新色码
  @Override
  public void updateColorCode(String context, String code)
  {
    // Bit 2 set in the switch skips scheduling entirely.
    if (isSwitchClose(2)) {
      return;
    }
    //pull 场景延迟 20 秒，其他场景延迟 1 秒
    int defaultDelay = 1;
    if ("pull".equals(context)) {
      defaultDelay = 20;
    }
    ExecutorHolder holder =  ExecutorHolder.getInstance();
    final String finalCode = code;

    final  String finalContext = context;
    final  int finalDefaultDelay = defaultDelay;
    holder.executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          int millis = 1000 * finalDefaultDelay;
          while (millis > 0) {
            Thread.sleep(SLEEP_SECTION);
            millis -= SLEEP_SECTION;
          }
          // Example: a null or "" code reads edge_device_color_code from GlobalConfig. If that is
          // blank too, nothing is applied or reported.
          String currentCode = finalCode;
          if ((currentCode == null) || (currentCode.length() <= 0)) {
            currentCode = GlobalConfig.getGlobalSwitch("edge_device_color_code");
          }
          if (!CommonUtils.isBlank(currentCode))
          {
            double start = System.currentTimeMillis();
            int ret = ColorDataLoader.applyColorCode(currentCode, -1);
            double end = System.currentTimeMillis();
            // A zero result counts as success and is not reported.
            if (ret != 0)
            {
              String cost = String.valueOf(end - start);
              String error = String.valueOf(ret);
              Map<String, String> params = new HashMap<String, String>();
              params.put("cost", cost);
              params.put("error", error);
              String log = "color_info: update "+finalContext+" " + cost + " " + ret;
              MonitorReporter.report("color_info", "update", finalContext, params);
            }
          }
        }
        catch (Exception e) {}
      }
    });
  }
}
