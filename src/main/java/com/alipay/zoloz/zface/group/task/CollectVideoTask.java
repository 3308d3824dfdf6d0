/*
 * Feeds every third camera frame to a recorder. The recorder is created on the first frame kept,
 * with that frame's size and rotation. collect asks the recorder to finish on an IO thread. The
 * recorder's listener then either adds the encoded bytes to the presenter's blob elements
 * ("ready") or gives up ("timeout"). Both outcomes count the latch down, through a flag that
 * allows one count-down per attempt. reset clears the recorder, the frame counter and the flag, so
 * a retry starts a new video and can count down again.
 */
package com.alipay.zoloz.zface.group.task;

import android.net.Uri;

import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.video.Frame;
import com.alipay.zoloz.video.PhotinusCallbackListener;
import com.alipay.zoloz.video.PhotinusEmulator;
import com.alipay.zoloz.video.VideoConfig;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the whole capture at a low size (every third frame) and adds it as the "fullVideo"
 * element. Counts the latch down once, when the video is ready or has failed.
 */
public class CollectVideoTask implements CollectBlobInfoTask {
    private final ZFaceGroupPresenter faceGroupPresenter;
    private final VideoConfig videoConfig = new VideoConfig();
    private PhotinusEmulator recorder;
    private int frameCount;
    /**
     * Guards the latch: ready, timeout and the no-recorder path in collect may each try to count
     * down, but only the first does.
     */
    private final AtomicBoolean countedDown = new AtomicBoolean(false);

    public CollectVideoTask(ZFaceGroupPresenter faceGroupPresenter) {
        this.faceGroupPresenter = faceGroupPresenter;
        // A small portrait video; if frames arrive at 15 per second, keeping every third gives the
        // 5 per second set here.
        videoConfig.videoWidth = 180;
        videoConfig.videoHeight = 320;
        videoConfig.frameRate = 5;
    }

    public void processImage(CameraData cameraData, TGFrame frame) {
        // Post-increment keeps frames 0, 3, 6 and so on, so the very first frame is always
        // recorded.
        if (frameCount++ % 3 != 0) {
            return;
        }
        if (recorder == null) {
            recorder = new PhotinusEmulator();
            recorder.setFileName("FullVideo");
            // The rotation and size are fixed by the first frame kept; later frames are assumed to
            // match.
            videoConfig.rotation = frame.rotation;
            recorder.initialize(faceGroupPresenter.context, cameraData.getColorWidth(), cameraData.getColorHeight(), videoConfig);
            recorder.addCallbackListener(new PhotinusCallbackListener() {
                @Override
                public void onEncoderMsgReport(String message) {
                }

                @Override
                public void onAddFrameMsg(Frame frame, boolean success) {
                }

                @Override
                public void onFilesReady(Uri uri, String type) {
                    // Other report types are ignored; only these two end the wait.
                    if ("ready".equals(type)) {
                        FaceBlobElement element = new FaceBlobElement();
                        element.type = "face";
                        element.subType = "fullVideo";
                        element.content = recorder.getVideoBytes();
                        faceGroupPresenter.otherBlobElem.add(element);
                        countDown();
                    } else if ("timeout".equals(type)) {
                        countDown();
                    }
                }

                @Override
                public void onLockCameraParameterRequest() {
                }

                @Override
                public void onEncodeError(String code, String message) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("code", code);
                    map.put("message", message);
                    faceGroupPresenter.record("recordFullVideoException", map);
                }

                @Override
                public void onRecordStart(HashMap<String, String> map) {
                    faceGroupPresenter.record("startRecordFullVideo", map);
                }

                @Override
                public void onRecordEnd(HashMap<String, String> map) {
                    faceGroupPresenter.record("endRecordFullVideo", map);
                }
            });
            recorder.begin();
        }
        // array() only works for a buffer backed by an array.
        recorder.addFrame(new Frame(cameraData.getColorData().array(), "normal", new HashMap<String, String>()));
    }

    @Override
    public void collect(ZFaceGroupPresenter presenter) {
        // No frame was ever kept, so there is no video to wait for.
        if (recorder == null) {
            countDown();
            return;
        }
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                recorder.setCurrentState(PhotinusEmulator.State.AWAITING_COMPLETION);
                recorder.complete();
            }
        });
    }

    private void countDown() {
        if (countedDown.compareAndSet(false, true)) {
            faceGroupPresenter.countDownLatch.countDown();
        }
    }

    public void reset() {
        if (recorder != null) {
            recorder.reset();
            recorder = null;
        }
        frameCount = 0;
        countedDown.set(false);
    }
}
