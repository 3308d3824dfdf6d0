/*
 * Exposes the color label provider entirely through native code. Loading the class loads the
 * native library first. After that, getInstance, label queries and label updates all run natively.
 * Every method except the private constructor is native, so the Java side only declares signatures
 * and static fields.
 */
package com.alipay.alipaysecuritysdk.devicecolor.legacy.manager;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.modules.core.ColorLabelProvider;
import com.alipay.blueshield.legacy.IDeviceColorModule;

import java.util.Map;

import java2jni_do_not_delete_this.java2jni_do_not_delete_this_library_APSE_1J;

public class DeviceColorManager implements ColorLabelProvider {

    static {
        // Runs once when the class is initialized, so the library is loaded before getInstance or
        // any label method can be called.
        java2jni_do_not_delete_this_library_APSE_1J.loadLibrary();
    }

    private static final String COLOR_KEY = "color";
    private static final int SLEEP_SECTION = 50;
    private static volatile DeviceColorManager mInstance = null;
    private static IDeviceColorModule deviceColorModule;

    private DeviceColorManager() {
    }

    public static native DeviceColorManager getInstance();

    @Override
    public native String getColorLabel(int field, String updateParams, Map<String, String> conditionParams) throws APSecException;

    @Override
    public native void updateColorLabel(String bizData, String customData);

    private native boolean isSwitchClose(int flag);

    private native void updateColorLabelDegradation(String bizData, String customData);
}
