/*
 * Base for preview views. A subclass picks the camera in its constructor, and the start, stop and
 * callback calls here forward to that camera.
 */
package com.alipay.zoloz.hardware.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.alipay.zoloz.hardware.camera.ICameraCallback;
import com.alipay.zoloz.hardware.camera.ICameraInterface;

/**
 * A preview surface that owns a camera and passes its frames to one callback.
 */
public abstract class AbsSurfaceView extends SurfaceView {
    protected ICameraInterface mCameraInterface;

    public AbsSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICameraInterface getCameraInterface() {
        return mCameraInterface;
    }

    public void setCameraCallback(ICameraCallback callback) {
        // Each forward does nothing while no camera is set, instead of throwing.
        if (mCameraInterface != null) {
            mCameraInterface.setCallback(callback);
        }
    }

    public void startCamera() {
        if (mCameraInterface != null) {
            mCameraInterface.startCamera();
        }
    }

    public void stopCamera() {
        if (mCameraInterface != null) {
            mCameraInterface.stopCamera();
        }
    }
}
