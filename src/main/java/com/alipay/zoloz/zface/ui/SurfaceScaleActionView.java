/*
 * Shrinks the camera preview to 70% of its size while an action runs and returns it to full size
 * when the action ends, driven only by event codes.
 */
package com.alipay.zoloz.zface.ui;

import android.view.View;

import com.alipay.zoloz.zface.group.ZFaceGroupActivity;
import com.drabelio.builder.R;

import java.util.Map;

/**
 * View scale: the preview shrinks while the action runs (-14) and is restored when it ends (-11).
 */
public class SurfaceScaleActionView extends LivenessActionView {
    private static final float SCALED = 0.7f;
    private View mSurface;

    @Override
    public void innerInitView(ZFaceGroupActivity activity) {
        mSurface = activity.findViewById(R.id.zface_surface_view);
    }

    @Override
    public void onEvent(int code, Map<String, Object> params) {
        // Scaling is about the view's pivot, which is its centre unless set otherwise, so the
        // preview shrinks in place; any other code leaves the scale as it is.
        if (code == -14) {
            mSurface.setScaleX(SCALED);
            mSurface.setScaleY(SCALED);
        } else if (code == -11) {
            mSurface.setScaleX(1f);
            mSurface.setScaleY(1f);
        }
    }
}
