/*
 * Lets an action presenter hand a frame back for the shared processing, and log an event with its
 * params.
 */
package com.alipay.zoloz.zface.group;

import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;

import java.util.HashMap;

/**
 * What an action presenter may ask of the group presenter.
 */
public interface ZGroupPresenterDelegate {
    void commonProcessImage(CameraData cameraData, TGFrame frame);

    void record(String eventID, HashMap<String, String> params);
}
