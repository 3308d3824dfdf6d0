/*
 * Receives what the camera produces: preview frames, the EXIF requested through
 * ICameraInterface.getExif, and error codes.
 */
package com.alipay.zoloz.hardware.camera;

public interface ICameraCallback {
    void onPreviewFrame(CameraData cameraData);

    void onExifData(ExifData exifData);

    void onError(int error);
}
