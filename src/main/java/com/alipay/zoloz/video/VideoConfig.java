/*
 * Read by PhotinusEmulator: size and frame rate go to the encoder, size and rotation to
 * onRecordStart, and completeTimeout bounds complete().
 */
package com.alipay.zoloz.video;

/**
 * Output settings of the photinus video.
 */
public class VideoConfig {
    public int videoWidth = 360;
    public int videoHeight = 640;
    public int rotation = 0;
    public int frameRate = 15;
    /**
     * Milliseconds that complete() may take before the recording is given up as timed out.
     */
    public int completeTimeout = 5000;
}
