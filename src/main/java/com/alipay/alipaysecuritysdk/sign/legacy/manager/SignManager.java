/*
 * Exposes a singleton color-info provider whose methods, apart from the private constructor, are
 * all native. Those methods are backed by a library loaded in the static initializer.
 */
package com.alipay.alipaysecuritysdk.sign.legacy.manager;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.modules.core.ColorInfoProvider;
import com.alipay.blueshield.legacy.IDeviceColorModule;

import java.util.Map;

import java2jni_do_not_delete_this.java2jni_do_not_delete_this_library_APSE_1J;

public class SignManager  implements ColorInfoProvider
{
  private static final String EDGE_MODE_KEY = "mode";
  private static final String EDGE_APPID_KEY = "appid";
  private static final String EDGE_TRACE_KEY = "edge-traceID";
  /**
   * These match the values of the "mode" extra-map entry, which DeviceColorModule turns into 1 for
   * "1" and 0 for anything else.
   */
  public static final String MODE_NORMAL = "0";
  public static final String MODE_ENHANCE = "1";
  private static volatile SignManager mInstance;
  private static IDeviceColorModule deviceColorModule;
  private static final int SLEEP_SECTION = 50;
  public static final String UPDATE_CODE_SCENE_PULL = "pull";
  public static final String UPDATE_CODE_SCENE_CONFIG = "config";
  private boolean isInitRecorded = false;

  static {
    // Loading the library during class initialization binds the native methods below before
    // getInstance or any other native call can run.
    java2jni_do_not_delete_this_library_APSE_1J.loadLibrary();
  }

  private SignManager() {}

  /**
   * The constructor is private, so instances come only from this native factory.
   */
  public static native SignManager getInstance();

  private native boolean isSwitchClose(int flag);

  /**
   * Both this method and getColorInfo are synchronized on the instance, so calls to them on the
   * same instance run one at a time.
   */
  public synchronized native int initColorInfo(int flag);

  public native String preColorInfo(int i, String salt) throws APSecException;

  @Override
  public synchronized native String getColorInfo(int flag, String bizId, String bizValue,Map<String, String> extraMap) throws APSecException;

  @Override
  public native void updateColorCode(String scene, String colorConfig);
}
