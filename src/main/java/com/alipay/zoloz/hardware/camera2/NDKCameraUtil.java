/*
 * Feature check used when deciding whether to take the native camera2 path.
 */
package com.alipay.zoloz.hardware.camera2;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the camera2 NDK path can be used on this device.
 */
public class NDKCameraUtil {

    public static class NdkSupport {
        public boolean isSupport;
    }

    /**
     * Needs a front camera and the camera2 full-level feature.
     */
    public static NdkSupport isSupportNdk(Context context) {
        // Returns a fresh result on every call. isSupport stays false unless both system features
        // are reported.
        NdkSupport support = new NdkSupport();
        PackageManager pm = context.getPackageManager();
        support.isSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
            && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_LEVEL_FULL);
        return support;
    }
}
