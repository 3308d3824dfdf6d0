/*
 * Maps each capture parameter to its short name.
 */
package com.alipay.zoloz.hardware.camera.impl;

/**
 * Capture parameters the falcon collection can set, each with the short name used in the remote
 * config and in blob sub types.
 */
public enum CameraType {
    EXPOSURE_LOW("el"),
    EXPOSURE_HIGH("eh"),
    ISO_LOW("il"),
    ISO_HIGH("ih"),
    WB_WARM("ww"),
    WB_COLD("wc"),
    FOCUS_NEAR("fn"),
    FOCUS_FAR("ff");

    public final String shortName;

    CameraType(String shortName) {
        this.shortName = shortName;
    }

    public static CameraType fromShortName(String name) {
        for (CameraType type : values()) {
            if (type.shortName.equals(name)) {
                return type;
            }
        }
        // Matching is exact and case-sensitive, so "EL" or " el" throws. FalconUtil trims names
        // before it calls this.
        throw new IllegalArgumentException("unknown camera type: " + name);
    }
}
