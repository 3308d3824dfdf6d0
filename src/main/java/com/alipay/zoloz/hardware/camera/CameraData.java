/*
 * Passes one preview frame from the camera to ICameraCallback.onPreviewFrame.
 */
package com.alipay.zoloz.hardware.camera;

import java.nio.ByteBuffer;

/**
 * One preview frame from the camera: NV21 colour bytes and the frame size.
 */
public class CameraData {
    private ByteBuffer colorData;
    private int colorWidth;
    private int colorHeight;

    public CameraData(ByteBuffer colorData, int colorWidth, int colorHeight) {
        // The buffer is stored as passed, not copied, so the frame shares its bytes with whoever
        // produced them.
        this.colorData = colorData;
        this.colorWidth = colorWidth;
        this.colorHeight = colorHeight;
    }

    public ByteBuffer getColorData() {
        return colorData;
    }

    public int getColorWidth() {
        return colorWidth;
    }

    public int getColorHeight() {
        return colorHeight;
    }
}
