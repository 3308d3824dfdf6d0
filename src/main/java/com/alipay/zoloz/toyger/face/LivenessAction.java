/*
 * Plain value for one requested action, passed as a list through ToygerFaceService.init to the
 * algorithm.
 */
package com.alipay.zoloz.toyger.face;

/**
 * One liveness challenge of the action list: its name, its place in the list and, for head
 * actions, the direction as a clock hour (0 up, 3 right, 6 down, 9 left).
 */
public class LivenessAction {
    /**
     * Values for name; the constructor does not check name, so any string is accepted.
     */
    public static final String ACTION_HEAD = "head";
    public static final String ACTION_MOUTH_OPEN = "mouthOpen";
    public static final String ACTION_PHOTINUS = "photinus";
    public static final String ACTION_BLINK = "blink";
    public static final String ACTION_VIEW_SCALE = "viewScale";

    public String name;
    public int index;
    public int orientation;
    /**
     * Not set by the constructor; it stays null unless assigned directly.
     */
    public String tag;

    public LivenessAction(String name, int index, int orientation) {
        this.name = name;
        this.index = index;
        this.orientation = orientation;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "LivenessAction{" + name + ", index=" + index + ", orientation=" + orientation + "}";
    }
}
