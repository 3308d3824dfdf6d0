/*
 * Steps the camera through configured parameter groups, saving one frame per group, then releases
 * the fragment's count-down latch. collect parses the current page's comma-separated camera types
 * into groups, applies the first group at once and schedules setCameraParam at a fixed delay. Each
 * run saves a frame for the group already applied, then applies the next group. The run after the
 * last group stops the scheduler and counts the latch down, and paths that skip collection count
 * it down directly.
 */
package com.drabelio.android.phone.zdoc.task;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.impl.CameraType;
import com.alipay.zoloz.hardware.camera.impl.util.FalconUtil;
import com.drabelio.android.phone.zdoc.fragment.ZdocAlgorithmFragment;
import com.drabelio.android.phone.zdoc.module.DocModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CollectCameraFrameTask implements CollectBlobInfoTask {
    private static final String TAG = "CollectCameraFrameTask";

    /**
     * Minimum capture interval in milliseconds; smaller configured values are raised to it.
     */
    public static final int WAIT_TIME = 800;

    protected int mFalconCollectTime;

    /**
     * The scheduler has one thread, so runs of setCameraParam never overlap and currentIndex
     * advances in order.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private ZdocAlgorithmFragment mZdocAlgorithmFragment;

    private int currentIndex;

    public List<List<CameraType>> cameraParamList;

    private ScheduledFuture<?> future;

    Runnable setCameraParam = new Runnable() {
        @Override
        public void run() {
            // Reached on the run after the last frame: with three groups and 800 ms, frames are
            // saved near 800, 1600 and 2400 ms and collection ends near 3200 ms.
            if (currentIndex >= cameraParamList.size()) {
                onFinishCollectCameraFrame();
            } else {
                List<CameraType> cameraTypeList = cameraParamList.get(currentIndex);
                String subType = FalconUtil.generateGroupCameraType(cameraTypeList);
                BioLog.d(TAG, "Task executed at: " + System.currentTimeMillis()
                        + ", currentIndex: " + currentIndex + ", subType: " + subType);
                // Only the resolution group is saved at full size; other groups are saved at half
                // scale.
                float scale = "resolution".equals(subType) ? 1f : 0.5f;
                mZdocAlgorithmFragment.saveCameraFrame(subType, scale);
                recordCollectCamera(currentIndex, subType);
                currentIndex++;
                if (currentIndex < cameraParamList.size()) {
                    BioLog.d(TAG, "setCameraParameter currentIndex: " + currentIndex);
                    setCameraParameter(cameraParamList.get(currentIndex));
                }
            }
        }
    };

    @Override
    public void collect(ZdocAlgorithmFragment zdocAlgorithmFragment) {
        initFalconCollectTime(zdocAlgorithmFragment);
        mZdocAlgorithmFragment = zdocAlgorithmFragment;
        currentIndex = 0;
        DocModule docModule = (DocModule)zdocAlgorithmFragment.getRemoteConfig().getModules().get(zdocAlgorithmFragment.getCurrentPageNumberIndex());
        if (docModule != null && docModule.getColl() != null && docModule.getColl().isCollCameraParam()) {
            String collCameraType = docModule.getColl().cameraParamsTypeAndroid;
            try {
                List<String> cameraTypes = Arrays.asList(collCameraType.split(","));
                cameraParamList = FalconUtil.parsePairCameraParameters(cameraTypes);
                // The first run waits one full interval, giving the camera time to apply the group
                // set on the next line.
                future = scheduler.scheduleWithFixedDelay(setCameraParam, mFalconCollectTime, mFalconCollectTime, TimeUnit.MILLISECONDS);
                setCameraParameter(cameraParamList.get(currentIndex));
            } catch (Exception e) {
                BioLog.e(e);
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("msg", e.getMessage());
                paramsMap.put("collCameraType", collCameraType);
                zdocAlgorithmFragment.record("collectCameraTaskError", paramsMap);
                zdocAlgorithmFragment.getCountDownLatch().countDown();
            }
        } else {
            zdocAlgorithmFragment.getCountDownLatch().countDown();
        }
    }

    private void recordCollectCamera(int index, String subType) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("index", String.valueOf(index));
        paramsMap.put("subType", subType);
        mZdocAlgorithmFragment.record("collectCameraTask", paramsMap);
    }

    private void recordCollectCameraEnd() {
        HashMap<String, String> paramsMap = new HashMap<>();
        mZdocAlgorithmFragment.record("collectCameraTaskEnd", paramsMap);
    }

    private void onFinishCollectCameraFrame() {
        future.cancel(false);
        scheduler.shutdown();
        mZdocAlgorithmFragment.resetCameraParams();
        mZdocAlgorithmFragment.getCountDownLatch().countDown();
        recordCollectCameraEnd();
        BioLog.d(TAG, "Scheduler stopped: " + System.currentTimeMillis());
    }

    private void initFalconCollectTime(ZdocAlgorithmFragment zdocAlgorithmFragment) {
        mFalconCollectTime = WAIT_TIME;
        DocModule module = (DocModule)zdocAlgorithmFragment.getRemoteConfig().getModules().get(zdocAlgorithmFragment.getCurrentPageNumberIndex());
        if (module != null && module.getColl() != null) {
            // A configured 500 ms becomes 800, while 1200 ms stays 1200; with no module or coll
            // config the 800 default is kept.
            mFalconCollectTime = Math.max(module.getColl().getFalconCollectTime(), WAIT_TIME);
        }
    }

    protected void setCameraParameter(List<CameraType> type) {
        // With no camera interface the group is skipped, but frames are still saved on schedule.
        if (mZdocAlgorithmFragment.getCameraInterface() != null) {
            mZdocAlgorithmFragment.getCameraInterface().setCameraParams(type);
        }
    }
}
