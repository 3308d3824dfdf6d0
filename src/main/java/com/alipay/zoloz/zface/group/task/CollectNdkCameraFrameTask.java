/*
 * Switches to the NDK camera path and collects one frame from it when the remote config's acType
 * is "hc1". NDK support is checked on an IO thread. If it is supported, the camera view is
 * released and switched, and after COLLECT_WAIT_DELAY_MS the frame is collected on the main looper
 * and ndkCameraCountDownLatch is counted down. In every other case the latch is counted down
 * without a frame. reset and releaseCamera2 act only when both the same conditions hold.
 */
package com.alipay.zoloz.zface.group.task;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera2.NDKCameraUtil;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class CollectNdkCameraFrameTask implements CollectBlobInfoTask{
    private static final String TAG = "CollectNdkCameraFrameTa";
    /**
     * Delay in milliseconds between switching the camera and collecting the NDK frame.
     */
    public static final int COLLECT_WAIT_DELAY_MS = 1500;
    private ZFaceGroupPresenter mFaceGroupPresenter;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        this.mFaceGroupPresenter = faceGroupPresenter;
        boolean switchCamera = "hc1".equals(faceGroupPresenter.getRemoteConfig().getColl().getAcType());
        if (switchCamera) {
            switch2NdkCamera(faceGroupPresenter.mExtInfo);
        } else {
            // No asynchronous work follows, so the latch is counted down here.
            faceGroupPresenter.ndkCameraCountDownLatch.countDown();
            recordNdkCameraCollectEnd("no need to collect");
        }
    }

    private void switch2NdkCamera(final Map<String, Object> extInfo) {
        BioLog.d(TAG, "before switch2NdkCamera ");
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                // The support check runs on the IO thread, off the main thread.
                if (NDKCameraUtil.isSupportNdk(mFaceGroupPresenter.context).isSupport) {
                    //检测成功之后
                    mFaceGroupPresenter.view.releaseCameraView();
                    mFaceGroupPresenter.view.switchToCamera1(false);
                    // The latch is counted down only after collectNdkCameraFrame returns on the
                    // main looper, 1500 ms after the switch.
                    Tools.runMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            mFaceGroupPresenter.collectNdkCameraFrame(extInfo);
                            mFaceGroupPresenter.ndkCameraCountDownLatch.countDown();
                            recordNdkCameraCollectEnd("collectSuccess");
                        }
                    }, COLLECT_WAIT_DELAY_MS);
                } else {
                    mFaceGroupPresenter.ndkCameraCountDownLatch.countDown();
                    recordNdkCameraCollectEnd("isSupportNdk is false");
                }
            }
        });
    }

    private void recordNdkCameraCollectEnd(String msg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg",msg);
        mFaceGroupPresenter.record("collectNdkCameraTaskEnd", map);
    }

    public void reset() {
        if(needToReset()){
            mFaceGroupPresenter.view.switchToCamera1(true);
        }
    }

    public void releaseCamera2() {
        if (needToReset()){
            mFaceGroupPresenter.view.releaseCameraView();
        }
    }

    /**
     * Recomputes both conditions instead of storing the result of collect. It relies on
     * mFaceGroupPresenter, which only collect sets, so reset and releaseCamera2 must follow a
     * collect call.
     */
    private boolean needToReset(){
        boolean switchCamera = "hc1".equals(mFaceGroupPresenter.getRemoteConfig().getColl().getAcType());
        return switchCamera && NDKCameraUtil.isSupportNdk(mFaceGroupPresenter.context).isSupport;
    }
}
