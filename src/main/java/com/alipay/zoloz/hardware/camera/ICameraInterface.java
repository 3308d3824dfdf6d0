/*
 * Lifecycle and capture controls that a face screen calls. Frames, EXIF and errors come back only
 * through the ICameraCallback given to setCallback.
 */
package com.alipay.zoloz.hardware.camera;

import com.alipay.zoloz.hardware.camera.impl.CameraType;

import java.util.List;

/**
 * The camera as the face screen drives it.
 */
public interface ICameraInterface {
    void setCallback(ICameraCallback callback);

    void startCamera();

    void stopCamera();

    int getCameraViewRotation();

    /**
     * Applies one group of capture parameters until resetParams.
     */
    void setCameraParams(List<CameraType> cameraTypes);

    void resetParams();

    /**
     * Reads the EXIF of a still capture and hands it to ICameraCallback.onExifData.
     */
    void getExif(boolean fromStillCapture);
}
