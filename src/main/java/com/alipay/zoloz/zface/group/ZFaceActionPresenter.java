/*
 * Each action presenter gets the frames and the algorithm's events, but only while its action is
 * the current one.
 */
package com.alipay.zoloz.zface.group;

import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;

import java.util.Map;

/**
 * Handles frames and algorithm events while its action is the current one.
 */
public interface ZFaceActionPresenter {
    void processImage(CameraData cameraData, TGFrame frame);

    void handleEvent(int event, Map<String, Object> params);
}
