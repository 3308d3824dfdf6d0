package com.alipay.zoloz.hardware.camera2;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the camera2 NDK path can be used on this device.
 */
public class NDKCameraUtil {

    public static class NdkSupport {
        public boolean isSupport;
        public String reason;
    }

    /**
     * Needs a front camera and the camera2 full-level feature.
     */
    public static NdkSupport isSupportNdk(Context context) {
        NdkSupport support = new NdkSupport();
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            support.reason = "no front camera";
        } else if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_LEVEL_FULL)) {
            support.reason = "camera2 level not full";
        } else {
            support.isSupport = true;
        }
        return support;
    }
}
