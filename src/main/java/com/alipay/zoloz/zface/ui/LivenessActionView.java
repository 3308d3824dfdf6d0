/*
 * Base for a view that plays one liveness action on the face screen; frame, event and colour calls
 * do nothing unless a subclass overrides them.
 */
package com.alipay.zoloz.zface.ui;

import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.group.ZFaceGroupActivity;
import com.alipay.zoloz.zface.presenter.ZFacePresenter;

import java.util.Map;

/**
 * The part of the screen that shows one kind of liveness action.
 */
public abstract class LivenessActionView {
    protected ZFaceGroupActivity mGroupActivity;
    protected ZFacePresenter mZFacePresenter;

    /**
     * The activity and its presenter are stored before innerInitView runs, so a subclass may
     * already use both fields while finding its views.
     */
    public void onInitView(ZFaceGroupActivity activity) {
        mGroupActivity = activity;
        mZFacePresenter = activity.getZFacePresenter();
        innerInitView(activity);
    }

    public abstract void innerInitView(ZFaceGroupActivity activity);

    public void onFrameStateUpdate(FrameStateData frameStateData) {
    }

    public void onEvent(int code, Map<String, Object> params) {
    }

    /**
     * A null colour puts the page back as it was.
     */
    public void changeColor(String color) {
    }
}
