package com.alipay.zoloz.zface.group;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.ExifData;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.ToygerFaceInfo;
import com.alipay.zoloz.zface.group.task.CollectBlobInfoTask;
import com.alipay.zoloz.zface.group.task.CollectCameraFrameTask;
import com.alipay.zoloz.zface.group.task.CollectDeviceInfoTask;
import com.alipay.zoloz.zface.group.task.CollectFaceExifTask;
import com.alipay.zoloz.zface.group.task.CollectNdkCameraFrameTask;
import com.alipay.zoloz.zface.group.task.CollectPhotinusTask;
import com.alipay.zoloz.zface.group.task.CollectRiskInfoTask;
import com.alipay.zoloz.zface.group.task.CollectScreenFrameTask;
import com.alipay.zoloz.zface.group.task.CollectVideoTask;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;
import com.alipay.zoloz.zface.presenter.ZFacePresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Presenter that, once face capture finishes, runs collection tasks and then builds the final blob
 * on an IO thread.
 */
public class ZFaceGroupPresenter extends ZFacePresenter implements ZGroupPresenterDelegate {
    private static final String           TAG = "ZFaceGroupPresenter";
    public List<CollectBlobInfoTask>      collectTasks;
    public String                         videoStatus;
    public CountDownLatch                 countDownLatch;
    /**
     * Count 1, created at construction and again on retry, with the other latches.
     */
    public CountDownLatch                 ndkCameraCountDownLatch = new CountDownLatch(1);
    public CountDownLatch                 exifCountDownLatch;
    private ZFaceActionPresenter          mCurrentPresenter;

    private CollectVideoTask              collectVideoTask;

    private CollectNdkCameraFrameTask     collectNdkCameraFrameTask;

    private CollectFaceExifTask           collectExifTask;

    public ZFaceGroupPresenter(ZFaceCallback zfaceCallback, String appTag,
                               AbsSurfaceView zFaceSurfaceView) {
        super(zfaceCallback, appTag, zFaceSurfaceView);
        initCollectTaskList();
    }

    private void initCollectTaskList() {
        collectTasks = new ArrayList<>();
        collectTasks.add(new CollectCameraFrameTask());
        collectTasks.add(new CollectScreenFrameTask());
        collectTasks.add(new CollectDeviceInfoTask());
        collectTasks.add(new CollectRiskInfoTask());
        if (getRemoteConfig().getColl().enableRecordVideo) {
            collectVideoTask = new CollectVideoTask(this);
            collectTasks.add(collectVideoTask);
        }
        // The photinus task is always collected. Video collection depends on remote config.
        collectPhotinusTask = new CollectPhotinusTask(this);
        collectTasks.add(collectPhotinusTask);
        // The EXIF task is kept out of collectTasks. It is not counted by countDownLatch and runs
        // later, on its own, with its own latch.
        if (getRemoteConfig().getColl().collectExifData) {
            collectExifTask = new CollectFaceExifTask();
            exifCountDownLatch = new CountDownLatch(1);
        }
        // The latch is sized from the list after all adds. Any new parallel task must be added
        // above this line, or the await below will not wait for it.
        countDownLatch = new CountDownLatch(collectTasks.size());
    }

    @Override
    public boolean innerHandleFinished(List<ToygerFaceInfo> faceInfos,
                                       Map<String, Object> extInfo) {
        BioLog.d(TAG, "innerHandleFinished.....");
        view.onFrameComplete(false);
        this.mExtInfo = extInfo;
        this.mToygerFaceInfos = faceInfos;
        // Every task starts on the calling thread. The blob is built only after the IO thread's
        // waits below.
        for (CollectBlobInfoTask task : collectTasks) {
            task.collect(this);
        }

        //生成blob
        toCompleteBlob(extInfo, faceInfos);
        return false;
    }

    private void toCompleteBlob(final Map<String, Object> extInfo,
                                final List<ToygerFaceInfo> faceInfos) {

        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                BioLog.d(TAG, "await before collect end.");
                try {
                    // Waits with no timeout for all parallel tasks. An interrupt is only logged,
                    // and the blob is still built.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    BioLog.e(TAG, e.getMessage());
                }
                if (null != extInfo)
                    extInfo.put("fullVideoResult", videoStatus);
                recordCollectParallelEnd();
                // NDK camera collection runs only after the parallel phase, with a new task on
                // every finish.
                collectNdkCameraFrameTask = new CollectNdkCameraFrameTask();
                collectNdkCameraFrameTask.collect(ZFaceGroupPresenter.this);
                try {
                    ndkCameraCountDownLatch.await();
                } catch (InterruptedException e) {
                    BioLog.e(TAG, e.getMessage());
                }
                recordCollectSerialEnd();
                BioLog.d(TAG, "all collect task end");

                //收集exif数据
                if (collectExifTask != null) {
                    collectExifTask.collect(ZFaceGroupPresenter.this);
                    try {
                        // Waits at most 2 seconds for EXIF data. On timeout, the blob is built
                        // with whatever has arrived.
                        exifCountDownLatch.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        BioLog.e(TAG, "EXIF collection interrupted: " + e.getMessage());
                    }
                }

                //添加exif数据到extInfo
                addExifDataToExtInfo(extInfo);

                // Runs only after all collection, because the blob uses the frames that tasks
                // added to otherBlobElem.
                generateExtInfoData(extInfo);
                generateFaceBlobElements(faceInfos);

            }
        });

    }

    @Override
    public void retry(int retryType) {
        // A CountDownLatch cannot be reset, so new latches are made before super.retry starts a
        // new round.
        countDownLatch = new CountDownLatch(collectTasks.size());
        ndkCameraCountDownLatch = new CountDownLatch(1);
        if (collectExifTask != null) {
            exifCountDownLatch = new CountDownLatch(1);
        }
        if (collectNdkCameraFrameTask != null) {
            collectNdkCameraFrameTask.reset();
        }
        resetCameraParams();
        if (collectVideoTask != null) {
            collectVideoTask.reset();
        }
        if (collectPhotinusTask != null) {
            collectPhotinusTask.reset();
        }
        if (collectExifTask != null) {
            collectExifTask.reset();
        }
        super.retry(retryType);
    }

    /**
     * Builds one falcon blob element and reports completion. If the service or its ext info is
     * null, it returns without reporting. Any exception is logged, and onComplete is not called.
     */
    private void generateFaceBlobElements(List<ToygerFaceInfo> faceInfos) {
        try {
            if (null != mToygerFaceService) {
                Map extInfo = mToygerFaceService.getExtInfo();
                if (null == extInfo) {
                    BioLog.w(TAG, "extInfo is null, may be error");
                    return;
                }
                recordMotionEnd();
                List<FaceBlobElement> elements = new ArrayList<FaceBlobElement>();
                // Written into the service's ext info map, not the map passed to toCompleteBlob.
                extInfo.put("invtp_type", "normal");
                FaceBlobElement blobFalconElement = mToygerFaceService.getBlobManager()
                    .generateFalconBlob(faceInfos, extInfo, otherBlobElem);
                elements.add(blobFalconElement);
                byte[] key = mToygerFaceService.getBlobManager().getKey();
                BioLog.d(TAG, "handleFinished(): result=" + "" + ",extIno=" + extInfo + ", key:"
                              + key.length);

                super.onComplete(elements, key, mToygerFaceService.getBlobManager().isUTF8());
                if (collectNdkCameraFrameTask != null) {
                    // Camera2 is released only after completion has been reported.
                    collectNdkCameraFrameTask.releaseCamera2();
                }
            }

        } catch (Exception e) {
            BioLog.w(e);
        }
    }

    protected void recordMotionEnd() {
        final Map<String, String> params = new HashMap<>();
        record("motionEnd", params);
        BioLog.d(TAG, "handleVideoReady: " + JSONObject.toJSONString(params));
    }

    public void handleEvent(int event, Map<String, Object> params) {
        if (mCurrentPresenter != null) {
            mCurrentPresenter.handleEvent(event, params);
        }
    }

    @Override
    public void processImage(CameraData cameraData, TGFrame frame) {
        if (collectVideoTask != null)
            collectVideoTask.processImage(cameraData, frame); //添加视频帧
        // The video task sees every frame first. After that, either the action presenter or
        // default processing handles the frame, never both.
        if (mCurrentPresenter != null) {
            mCurrentPresenter.processImage(cameraData, frame);
        } else {
            super.processImage(cameraData, frame);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void commonProcessImage(CameraData cameraData, TGFrame frame) {
        // Lets an action presenter hand a frame to default processing, skipping both the video
        // task and the current-presenter check.
        super.processImage(cameraData, frame);
    }

    @Override
    public void record(String eventID, HashMap<String, String> params) {
        super.record(eventID, params);
    }

    @Override
    public void onExifData(ExifData exifData) {
        super.onExifData(exifData);
        if (collectExifTask != null) {
            collectExifTask.onExifDataReceived(exifData);
        }
    }

    public void setCurrentActionPresenter(ZFaceActionPresenter presenter) {
        this.mCurrentPresenter = presenter;
    }

    public void resetCameraParams() {
        if (mCameraInterface != null) {
            mCameraInterface.resetParams();
        }
    }

    protected TGFrame convert2TGFrame(byte[] data) {
        TGFrame tgFrame = new TGFrame();
        tgFrame.data = data;
        tgFrame.frameMode = 0;
        if (mCameraInterface != null) {
            // Example: a view rotation of 90 gives 270, and 0 gives 360. Without a camera
            // interface, rotation keeps its default.
            tgFrame.rotation = 360 - mCameraInterface.getCameraViewRotation();
        }
        tgFrame.width = mCameraPreviewWidth;
        tgFrame.height = mCameraPreviewHeight;
        return tgFrame;
    }

    public void collectNdkCameraFrame(Map<String, Object> extInfo) {
        byte[] buffer = mPreviewData.deepClone().rgbData.array();
        TGFrame tgFrame = convert2TGFrame(buffer);
        if (null == mToygerFaceService) {
            return;
        }

        FaceBlobElement faceBlobElement = mToygerFaceService.getBlobManager().generateFaceElem(
            tgFrame, "image_ndk_camera2");
        // The key is "image_ndk_camera2_timestamp", and the value is epoch milliseconds as a
        // decimal string.
        extInfo.put("image_ndk_camera2" + "_timestamp", String.valueOf(System.currentTimeMillis()));
        otherBlobElem.add(faceBlobElement);
    }

    @Override
    public void onDegradeToCamera1(String errMsg, String errType) {
        recordHoneyNDKDegrade(errMsg, errType, "hc1");
    }

    @Override
    public void stopProcess() {
        BioLog.d(TAG, "stopProcess");
        // Camera params are reset before the superclass stops processing.
        resetCameraParams();
        super.stopProcess();
    }

    /**
     * 记录当前帧（image+时间戳(毫秒)）
     *
     * @param imageBlobName 图片在blob中的字段名
     */
    public void saveCameraFrame(String imageBlobName, Map<String, Object> extInfo) {
        if (null == mToygerFaceService) {
            return;
        }
        byte[] buffer = mPreviewData.deepClone().rgbData.array();
        TGFrame tgFrame = convert2TGFrame(buffer);

        FaceBlobElement faceBlobElement = mToygerFaceService.getBlobManager().generateFaceElem(
            tgFrame, imageBlobName);
        // The timestamp key is the blob field name plus "_timestamp", e.g. "img" gives
        // "img_timestamp".
        extInfo.put(imageBlobName + "_timestamp", String.valueOf(System.currentTimeMillis()));
        otherBlobElem.add(faceBlobElement);

    }

    private void recordCollectParallelEnd() {
        HashMap<String, String> params = new HashMap<>();
        record("recordCollectParallelEnd", params);
    }

    private void recordCollectSerialEnd() {
        HashMap<String, String> params = new HashMap<>();
        record("recordCollectSerialEnd", params);
    }

}
