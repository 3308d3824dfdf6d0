/*
 * Steps the camera through a list of parameter groups and saves one camera frame per group, giving
 * each group a fixed wait before its frame is taken. collect parses the comma-separated config
 * into cameraParamList, applies the first group at once and schedules setCameraParam on a
 * single-thread scheduler. Each run saves a frame for the group at currentIndex, records it,
 * advances the index and applies the next group. The run after the last group stops the scheduler,
 * restores the camera parameters and counts down the presenter's countDownLatch. When collection
 * is off, or setup throws, the latch is counted down in collect instead.
 */
package com.alipay.zoloz.zface.group.task;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.impl.CameraType;
import com.alipay.zoloz.hardware.camera.impl.util.FalconUtil;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CollectCameraFrameTask implements CollectBlobInfoTask {

    private static final String TAG                = "CollectCameraFrameTask";
    private ScheduledExecutorService scheduler;
    /**
     * Lower bound in milliseconds for the delay between runs.
     */
    public static final int        WAIT_TIME = 800;

    protected int mFalconCollectTime;
    private ZFaceGroupPresenter mFaceGroupPresenter;
    public List<List<CameraType>> cameraParamList;
    /**
     * Index of the group now applied to the camera. collect resets it, and the scheduler thread
     * advances it.
     */
    private int currentIndex;
    private ScheduledFuture<?> future;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        // A new single-thread scheduler for each collect call, so runs never overlap.
        scheduler = Executors.newScheduledThreadPool(1);
        initFalconCollectTime(faceGroupPresenter);
        mFaceGroupPresenter = faceGroupPresenter;
        currentIndex = 0;
        boolean needCollectCameraFrame = FalconUtil.needCollectCameraFrame(faceGroupPresenter.mExtInfo);
        if(needCollectCameraFrame){
            String cameraParamsTypeAndroid = faceGroupPresenter.getRemoteConfig().getColl().cameraParamsTypeAndroid;
            try{
                cameraParamList = FalconUtil.parsePairCameraParameters(Arrays.asList(cameraParamsTypeAndroid.split(",")));
                // The first delay equals the period, so every group stays applied for
                // mFalconCollectTime before its frame is saved. With three groups and 800 ms,
                // frames are saved at about 800, 1600 and 2400 ms, and the finishing run comes at
                // about 3200 ms.
                future = scheduler.scheduleWithFixedDelay(setCameraParam, mFalconCollectTime, mFalconCollectTime, TimeUnit.MILLISECONDS);
                // This comes after scheduling, so an empty list throws here and the catch below
                // shuts the scheduler down.
                setCameraParameter(cameraParamList.get(currentIndex));
            }catch (Exception e){
                BioLog.e(e);
                HashMap<String, String> map = new HashMap<>();
                map.put("msg",e.getMessage());
                map.put("collCameraType",cameraParamsTypeAndroid);
                faceGroupPresenter.record("collectCameraTaskError", map);
                // A periodic run already scheduled is cancelled by the shutdown, so it cannot count
                // the latch down a second time.
                scheduler.shutdown();
                faceGroupPresenter.countDownLatch.countDown();
            }
        }else {
            faceGroupPresenter.countDownLatch.countDown();
        }
    }

    Runnable setCameraParam = new Runnable() {
        @Override
        public void run() {
            // Reached one period after the last frame was saved, so the last group also gets its
            // full wait.
            if (currentIndex >= cameraParamList.size()) {
                onFinishCollectCameraFrame();
                return;
            }

            String subType = FalconUtil.generateGroupCameraType(cameraParamList.get(currentIndex));
            BioLog.d(TAG,"Task executed at: " + System.currentTimeMillis() + ", currentIndex: " + currentIndex + ", subType: " + subType);
            mFaceGroupPresenter.saveCameraFrame(subType, mFaceGroupPresenter.mExtInfo);
            recordCollectCamera(currentIndex,subType);
            currentIndex++;
            // 设置下一组相机参数
            if (currentIndex < cameraParamList.size()) {
                BioLog.d(TAG,"setCameraParameter currentIndex: " + currentIndex);
                setCameraParameter(cameraParamList.get(currentIndex));
            }
        }
    };

    private void recordCollectCamera(int currentIndex, String name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("index",String.valueOf(currentIndex));
        map.put("subType",name);
        mFaceGroupPresenter.record("collectCameraTask", map);
    }

    private void recordCollectCameraEnd() {
        HashMap<String, String> map = new HashMap<>();
        mFaceGroupPresenter.record("collectCameraTaskEnd", map);
    }

    /**
     * Called from inside the scheduled run. cancel(false) does not interrupt that run, and
     * shutdown stops any further ones.
     */
    private void onFinishCollectCameraFrame(){
        future.cancel(false);
        scheduler.shutdown();
        mFaceGroupPresenter.resetCameraParams();
        mFaceGroupPresenter.countDownLatch.countDown();
        recordCollectCameraEnd();
        BioLog.d(TAG,"Scheduler stopped: " + System.currentTimeMillis());
    }

    private void initFalconCollectTime(ZFaceGroupPresenter faceGroup){
        mFalconCollectTime = WAIT_TIME;
        if(null != faceGroup.getRemoteConfig() && null != faceGroup.getRemoteConfig().getColl()){
            // The remote value can only lengthen the delay: 500 gives 800, and 1200 stays 1200.
            mFalconCollectTime = Math.max(faceGroup.getRemoteConfig().getColl().getFalconCollectTime(), WAIT_TIME);
        }
    }

    /**
     * With no camera interface the parameters are not applied, but frames are still saved on
     * schedule.
     */
    protected void setCameraParameter(final List<CameraType> cameraTypes) {
        if (mFaceGroupPresenter.mCameraInterface != null) {
            mFaceGroupPresenter.mCameraInterface.setCameraParams(cameraTypes);
        }
    }

}
