/*
 * Runs the colour-flash (photinus) step of a face action: it handles group events and processes
 * camera frames. onPhotinusStart queues a colour and repaints the page. processImage forwards
 * every third frame to the parent's common processing. While a colour is queued, it also counts a
 * copied colour frame and removes one queued colour. onActionEnd records the frame count and
 * resets the tick count, frame count and colour queue, and onNoFaceDetected resets them without
 * recording.
 */
package com.alipay.zoloz.zface.action;

import android.text.TextUtils;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.zface.group.ZFaceActionPresenter;
import com.alipay.zoloz.zface.group.ZGroupPresenterDelegate;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ZFacePhotinusActionPresenter implements ZFaceActionPresenter {
    private static final String TAG = "ZFaceGroupPresenter";

    private ZFaceCallback mView;
    private ZGroupPresenterDelegate mParentPresenter;

    long mPhotinusTickCount = 0;

    int mPhotinusAddCount = 0;
    private LinkedBlockingQueue<String> mColorQueue = new LinkedBlockingQueue<>();

    public ZFacePhotinusActionPresenter(ZFaceCallback view, ZGroupPresenterDelegate delegate) {
        this.mView = view;
        this.mParentPresenter = delegate;
    }

    @Override
    public void processImage(CameraData cameraData, TGFrame tgFrame) {

        // Ticks 0, 3, 6 … are forwarded and 1, 2, 4, 5 are skipped. Both reset handlers set the
        // tick count to 0, so the first frame after a reset is always forwarded.
        if (mPhotinusTickCount % 3 == 0) {
            mParentPresenter.commonProcessImage(cameraData, tgFrame);
        }
        mPhotinusTickCount++;

        // Copy the color frame; if that fails, drain the buffer instead
        if (!mColorQueue.isEmpty()) {
            ByteBuffer data = cameraData.getColorData();
            byte[] rgb = null;
            try {
                // array() throws for buffers with no accessible array (direct or read-only). The
                // count then stays unchanged, and reading the remaining bytes moves the buffer's
                // position to its limit.
                byte[] rgbTemp = data.array();
                rgb = new byte[rgbTemp.length];
                System.arraycopy(rgbTemp, 0, rgb, 0, rgbTemp.length);
                mPhotinusAddCount++;
            } catch (Throwable e) {
                try {
                    BioLog.e(TAG, e.getMessage());
                } finally {
                    if (rgb == null) {
                        data.get(new byte[data.remaining()]);
                    }
                }
            }
            try {
                // Each queued colour accounts for one frame. For example, two onPhotinusStart
                // calls let the next two frames be counted. The queue is non-empty here, so poll
                // returns without waiting.
                mColorQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                BioLog.e(e);
            }
        }
    }

    @Override
    public void handleEvent(int event, Map<String, Object> paramsMap) {
        // Any other event code is ignored.
        switch (event) {
            case -15: {
                onPhotinusStart(event, paramsMap);
                break;
            }

            case -11: {
                onActionEnd(event, paramsMap);
                break;
            }

            case -16: {
                onNoFaceDetected(event, paramsMap);
                break;
            }
        }
    }

    public void onActionEnd(int event, Map<String, Object> paramsMap) {
        BioLog.d(TAG, "onActionEnd: + mPhotinusAddCount: " + mPhotinusAddCount);

        // Recording is best effort: errors are swallowed so the reset below always runs.
        try {
            HashMap<String, String> map =  new HashMap<>();
            map.put("frames", String.valueOf(mPhotinusAddCount));
            mParentPresenter.record("photinusDetectEnd", map);
        } catch (Throwable e) {

        }
        mPhotinusAddCount = 0;
        mPhotinusTickCount = 0;
        mColorQueue.clear();

        // A null colour asks the view to clear the flash colour.
        mView.changePageColor(null);
    }

    /**
     * Unlike onActionEnd, it records nothing and leaves the page colour as it is.
     */
    public void onNoFaceDetected(int event, Map<String, Object> paramsMap) {
        mPhotinusAddCount = 0;
        mPhotinusTickCount = 0;
        mColorQueue.clear();
    }

    public void onPhotinusStart(int event, Map<String, Object> paramsMap) {
        // The colour is recorded even when empty, but only a non-empty colour is queued and shown.
        String color = (String) paramsMap.get("result");
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("photinusColor", color);
            mParentPresenter.record("photinusDetectStart", map);
        }
        catch (Throwable e){

        }
        if(!TextUtils.isEmpty(color)) {
            mColorQueue.offer(color);
            mView.changePageColor(color);
            BioLog.d(TAG, "onPhotinusStart,  mPhotinusColorToUpdate: " + color);
        }
    }

}
