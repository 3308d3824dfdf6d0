/*
 * Pairs the algorithm's face state with the face attributes for one frame.
 */
package com.alipay.zoloz.zface.beans;

import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.toyger.face.ToygerFaceState;

public class FrameStateData {
    public ToygerFaceState tgFaceState;
    public ToygerFaceAttr attr;

    public FrameStateData(ToygerFaceState tgFaceState, ToygerFaceAttr attr) {
        this.tgFaceState = tgFaceState;
        this.attr = attr;
    }
}
