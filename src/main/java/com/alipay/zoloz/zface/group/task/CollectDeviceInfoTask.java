/*
 * Fills in device and screen data synchronously, on the caller's thread, and then counts the latch
 * down once.
 */
package com.alipay.zoloz.zface.group.task;

import android.os.Build;
import android.util.DisplayMetrics;

import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the device's model, system and screen to the ext info.
 */
public class CollectDeviceInfoTask implements CollectBlobInfoTask {

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("release", Build.VERSION.RELEASE);
        DisplayMetrics metrics = faceGroupPresenter.context.getResources().getDisplayMetrics();
        // Size in pixels, width first, as the display metrics give it for the current orientation.
        deviceInfo.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        if (faceGroupPresenter.mExtInfo != null) {
            faceGroupPresenter.mExtInfo.put("deviceInfo", deviceInfo);
        }
        // Counted down even when there is no ext info map, so a waiter on the latch is never held
        // up by this task.
        faceGroupPresenter.countDownLatch.countDown();
    }
}
