/*
 * Carries one preview frame's bytes, size and rotation to the screen.
 */
package com.alipay.zoloz.zface.beans;

import java.nio.ByteBuffer;

/**
 * The latest preview frame (NV21) with its size and rotation.
 */
public class PreviewData {
    public ByteBuffer rgbData;
    public int mPreviewWidth;
    public int mPreviewHeight;
    public int rotation;

    public PreviewData(ByteBuffer rgbData, int previewWidth, int previewHeight, int rotation) {
        this.rgbData = rgbData;
        this.mPreviewWidth = previewWidth;
        this.mPreviewHeight = previewHeight;
        this.rotation = rotation;
    }

    /**
     * A copy with its own heap buffer, so the frame can be kept after the camera reuses its own.
     */
    public PreviewData deepClone() {
        // Works on a duplicate so the source buffer's position and limit stay as they were.
        ByteBuffer source = rgbData.duplicate();
        // Copies from index 0 up to the limit, whatever the current position is.
        source.rewind();
        ByteBuffer copy = ByteBuffer.allocate(source.remaining());
        copy.put(source);
        // The copy is rewound so readers start at its first byte.
        copy.rewind();
        return new PreviewData(copy, mPreviewWidth, mPreviewHeight, rotation);
    }
}
