/*
 * Carries a preview frame into PhotinusEmulator.addFrame, which reads only data and hands the
 * whole object back to listeners in onAddFrameMsg.
 */
package com.alipay.zoloz.video;

import java.util.HashMap;

/**
 * A camera frame handed to the photinus recorder, with its name, index and screen colour.
 */
public class Frame {
    /**
     * Keys for the info map.
     */
    public static final String FRAME_NAME = "name";
    public static final String FRAME_INDEX = "index";
    public static final String FRAME_COLOR = "color";

    public byte[] data;
    public String type;
    public HashMap<String, String> info;

    public Frame(byte[] data, String type, HashMap<String, String> info) {
        this.data = data;
        this.type = type;
        this.info = info;
    }
}
