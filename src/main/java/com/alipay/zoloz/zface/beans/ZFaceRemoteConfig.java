/*
 * Holds the face screen's settings as parsed from JSON. Field initialisers are the defaults, kept
 * when the JSON leaves a field out: 20 seconds, 6 frames per action, three colours. Coll's strings
 * default to empty, not null.
 */
package com.alipay.zoloz.zface.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The face screen's config, the JSON of the app description's cfg: the action list ("head:3"
 * is a head turn towards 3 o'clock), the time allowed in seconds, the algorithm's settings and the
 * collection switches.
 */
public class ZFaceRemoteConfig {
    public List<String> actions = new ArrayList<>();
    public int timeout = 20;
    public int framesPerAction = 6;
    /**
     * Colours are separated by '|'.
     */
    public String photinusColors = "#FF0000|#00FF00|#0000FF";
    public Coll coll = new Coll();

    public Coll getColl() {
        return coll;
    }

    public static class Coll {
        public boolean enableWillingVerify;
        public boolean enableRecordVideo;
        public boolean collectExifData;
        public String cameraParamsTypeAndroid = "";
        public int falconCollectTime;
        public String acType = "";
        public String nlsToken = "";
        public String falcon = "";

        public int getFalconCollectTime() {
            return falconCollectTime;
        }

        public String getAcType() {
            return acType;
        }
    }
}
