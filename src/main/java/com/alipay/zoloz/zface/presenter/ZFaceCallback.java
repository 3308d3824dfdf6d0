/*
 * Calls from the face presenter back to its screen. These carry events, frame state, preview and
 * best frames, colour changes, camera switches, errors and the final elements.
 * getCurrentActionName is the one query the presenter makes of the screen.
 */
package com.alipay.zoloz.zface.presenter;

import android.graphics.Bitmap;

import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.zface.beans.AlertData;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.beans.PreviewData;

import java.util.List;
import java.util.Map;

/**
 * What the face presenter tells its screen.
 */
public interface ZFaceCallback {
    void onEvent(int event, Map<String, Object> params);

    void onFrameStateUpdate(FrameStateData frameStateData);

    void onPreviewFrame(PreviewData previewData);

    void onHighQualityFrame(Bitmap bitmap, ToygerFaceAttr attr);

    void changePageColor(String color);

    String getCurrentActionName();

    void onFrameComplete(boolean showFrame);

    void switchToCamera1(boolean toCamera1);

    void releaseCameraView();

    void onErrorEvent(AlertData alertData);

    /**
     * Delivers the collected elements together with a key and a flag for its text encoding.
     */
    void onComplete(List<FaceBlobElement> elements, byte[] key, boolean isUTF8);
}
