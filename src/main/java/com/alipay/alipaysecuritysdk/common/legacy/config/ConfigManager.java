package com.alipay.alipaysecuritysdk.common.legacy.config;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.modules.core.ConfigUpdateListener;

import java.util.ArrayList;
import java.util.List;

import java2jni_do_not_delete_this.java2jni_do_not_delete_this_library_APSE_1J;

/**
 * Entry point to the native config layer. Every method is native, so its behavior lives in the
 * library loaded below.
 */
public class ConfigManager {

    private static String CONFIG_DATA_VALUE_KEY = "device_config_value";
    private static String CONFIG_DATA_TIMESTAMP_KEY = "device_config_timestamp";
    /**
     * Package-private so the refresh task in ConfigResultHandler can stamp it before applying new
     * config data.
     */
    static long currentConfigTimestamp = 0L;
    private static ConfigManager INSTANCE = null;

    private List<ConfigUpdateListener> listeners = new ArrayList<ConfigUpdateListener>();

    static {
        // The library must load before any native method of this class runs; otherwise those calls
        // fail with UnsatisfiedLinkError.
        java2jni_do_not_delete_this_library_APSE_1J.loadLibrary();
    }

    public static native ConfigManager getInstance();

    public static native void initConfigData(Context context);

    /**
     * Static synchronized locks on the class object, so concurrent refresh calls run one at a
     * time.
     */
    public static synchronized native void refreshConfigDataFromRpc(Context context, String appKey, boolean fromStalk);

    static native DeviceConfigResult requestConfigData(Context context, String appKey, DeviceConfigRequest badConfig);

    public static native void refreshConfigData(String configData);

    public native void addConfigUpdatedListener(ConfigUpdateListener listener);

    public static native void notifyConfigUpdated();
}
