/*
 * Lights the whole page in the colour it is asked for and mirrors the algorithm's progress on the
 * ring around the face.
 */
package com.alipay.zoloz.zface.ui;

import android.graphics.Color;
import android.view.View;

import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.group.ZFaceGroupActivity;
import com.drabelio.builder.R;

/**
 * Photinus: the page is lit in each colour the algorithm asks for, so the face reflects it.
 */
public class PhotinusActionView extends LivenessActionView {
    private View mPage;

    @Override
    public void innerInitView(ZFaceGroupActivity activity) {
        mPage = activity.findViewById(R.id.zface_root);
    }

    @Override
    public void onFrameStateUpdate(FrameStateData frameStateData) {
        // With no face the ring drops to 0, so progress shows only while a face is seen; for
        // example, progress 0.42 with a face sets the ring to 42 of 100.
        float progress = frameStateData.tgFaceState.hasFace ? frameStateData.tgFaceState.progress : 0f;
        mGroupActivity.mAlgorithmScheduleProgressBar.showProgress(progress);
    }

    @Override
    public void changeColor(String color) {
        // The colour string is read by Color.parseColor, as in "#FF0000"; a string it cannot read
        // throws IllegalArgumentException.
        mPage.setBackgroundColor(color == null ? Color.WHITE : Color.parseColor(color));
    }
}
