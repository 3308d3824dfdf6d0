/*
 * Per-frame measurements, delivered with each state through ToygerFaceCallback.onStateUpdate and
 * kept with the frame in ToygerFaceInfo.
 */
package com.alipay.zoloz.toyger.face;

/**
 * What the algorithm measured on one frame.
 */
public class ToygerFaceAttr {
    public boolean hasFace;
    public float quality;
    public float brightness;
    public float faceRatio;

    @Override
    public String toString() {
        return "ToygerFaceAttr{hasFace=" + hasFace + ", quality=" + quality + ", brightness="
               + brightness + ", faceRatio=" + faceRatio + "}";
    }
}
