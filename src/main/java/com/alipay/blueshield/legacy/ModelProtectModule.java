/*
 * Wraps a native model-protection service. initialize checks device support, loads a TA and marks
 * the instance initialized only when both succeed. nnSecRunStee forwards a run request of numeric
 * addresses and sizes to native code and reports sampled timing. finitialize asks native code to
 * tear down.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;
import java.util.Map;

public class ModelProtectModule implements IModelProtectModule
{
  private static final Object LOCK = new Object();
  private boolean isInited = false;

  @Override
  public int finitialize()
  {
    try
    {
      // Errors are only printed, and 0 is returned regardless. isInited is not cleared, so a later
      // initialize returns 0 without reloading.
      EdgeNativeBridge.scpInvokeEvent(-1205199742);
    }
    catch (EdgeException e)
    {
      e.printStackTrace();
    }
    return 0;
  }

  @Override
  public int nnSecRunStee(long flag, long certHandle, int itemId, long inputAddr, int inputSize, long outputAddr, int outputSize, long inputCheckSumAddr, int nnType) throws EdgeException
  {
    long start = System.currentTimeMillis();
    int ret;
    try
    {
      // The nine arguments are boxed in this fixed order for the native event, and the result is
      // unboxed as an Integer.
      ret = (Integer) EdgeNativeBridge.scpInvokeEvent(
              1559447622,
              new Object[] {
                      Long.valueOf(flag),
                      Long.valueOf(certHandle),
                      Integer.valueOf(itemId),
                      Long.valueOf(inputAddr),
                      Integer.valueOf(inputSize),
                      Long.valueOf(outputAddr),
                      Integer.valueOf(outputSize),
                      Long.valueOf(inputCheckSumAddr),
                      Integer.valueOf(nnType)
              });
    } catch (EdgeException e) {
      // The failure is rethrown as a new EdgeException with the same code and message, so failed
      // runs produce no sampled report.
      throw new EdgeException(e.getErrorCode(), e.getMessage());
    }
    long end = System.currentTimeMillis();
    // Only a sampled subset of successful runs is reported, always with error 0.
    if(TrustedTerminalUtils.shouldSample(0)){
      String cost = String.valueOf(end - start);
      String error = String.valueOf(0);
      Map<String, String> params = new HashMap<String, String>();
      params.put("cost", cost);
      params.put("error", error);
      MonitorReporter.reportSampled("ModelProtectModule", "nnSecRunStee",
              String.valueOf(0),params);
    }
    return ret;
  }

  private int loadTa()
  {
    long start = System.currentTimeMillis();
    int ret = 0;
    try {
      // ret is assigned before each return, so the finally block reports either the native result
      // or the error code with the elapsed time.
      ret = ((Integer) EdgeNativeBridge.scpInvokeEvent(-365867877)).intValue();
      return ret;
    } catch (EdgeException e) {
      ret = e.getErrorCode();
      return ret;
    } finally {
      Map<String , String> arg = new HashMap<String, String>();
      arg.put(
              "stee_use_time",
              String.valueOf(System.currentTimeMillis() - start)
      );
      arg.put(
              "stee_rtv",
              String.valueOf(ret)
      );
      arg.put(
              "stee_from",
              "abs"
      );
      arg.put(
              "stee_ta_name",
              "dynamic_base_ta"
      );
      CommonUtils.reportEvent("stee", "core_init", arg);
    }
  }

  @Override
  public int initialize(Context ctx)
  {
    // After one successful TA load, later calls return 0 at once.
    if (isInited) {
      return 0;
    }

    int ret = 0;
    try {
      boolean isSupport = ((Boolean) EdgeNativeBridge.scpInvokeEvent(804497118)).booleanValue();
      // 2 signals no support. isInited stays false, so the support check runs again on the next
      // call.
      if (!isSupport) {
        return 2;
      }
      ret = loadTa();
      // A non-zero TA load result is returned unchanged and leaves isInited false, so initialize
      // can retry.
      if (ret != 0) {
        return ret;
      }
      isInited = true;
    } catch (EdgeException e) {
      e.printStackTrace();
      // loadTa handles its own EdgeException, so this catch only sees failures from the support
      // check.
      ret = e.getErrorCode();
      return ret;
    }

    return ret;
  }
}
