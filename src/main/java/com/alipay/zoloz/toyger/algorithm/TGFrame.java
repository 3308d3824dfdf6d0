/*
 * Frame record the face algorithm consumes. Its fields are public and set directly by the
 * producer.
 */
package com.alipay.zoloz.toyger.algorithm;

/**
 * A camera frame as the algorithm takes it: NV21 bytes, size, rotation and mode (0 colour).
 */
public class TGFrame {
    public byte[] data;
    public int width;
    public int height;
    public int rotation;
    public int frameMode;
}
