/*
 * Progress snapshot sent with each state update; isGoodState is true only when a face is present
 * and its quality is good.
 */
package com.alipay.zoloz.toyger.face;

/**
 * The algorithm's progress on the current action: whether a face is seen, how far the action has
 * got (0..1) and, for head actions, how far the head has turned (0..1).
 */
public class ToygerFaceState {
    public boolean hasFace;
    public boolean goodQuality;
    public float progress;
    public float ballProgress;

    public boolean isGoodState() {
        return hasFace && goodQuality;
    }
}
