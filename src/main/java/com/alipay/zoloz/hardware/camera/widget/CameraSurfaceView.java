/*
 * Gives AbsSurfaceView the camera returned by CameraImpl.getInstance, taken once at construction.
 */
package com.alipay.zoloz.hardware.camera.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alipay.zoloz.hardware.camera.impl.CameraImpl;

/**
 * The front camera's preview surface.
 */
public class CameraSurfaceView extends AbsSurfaceView {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraInterface = CameraImpl.getInstance(context);
    }
}
