/*
 * Pairs a frame with its measurements; FaceBlobManager reads only frame, adding its data to the
 * blob as a "face" element.
 */
package com.alipay.zoloz.toyger.face;

import com.alipay.zoloz.toyger.algorithm.TGFrame;

/**
 * The best frame the algorithm kept, with its attributes.
 */
public class ToygerFaceInfo {
    public TGFrame frame;
    public ToygerFaceAttr attr;

    public ToygerFaceInfo(TGFrame frame, ToygerFaceAttr attr) {
        this.frame = frame;
        this.attr = attr;
    }
}
