/*
 * Records preview frames into a video through a PhotinusEmulator and turns the finished video into
 * a face blob. processImage creates and starts the emulator on the first frame of an attempt, then
 * adds the presenter's current RGB preview data tagged with screen color and frame index. collect
 * either counts down at once when the liveness actions lack photinus, or asks the emulator on an
 * IO thread to complete. The emulator's onFilesReady callback ends the attempt: "ready" stores the
 * frame lists in mExtInfo, adds the video blob and counts down; "timeout" sets videoStatus and
 * counts down. reset discards the emulator and the lists for the next attempt.
 */
package com.alipay.zoloz.zface.group.task;

import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.video.Frame;
import com.alipay.zoloz.video.PhotinusCallbackListener;
import com.alipay.zoloz.video.PhotinusEmulator;
import com.alipay.zoloz.video.VideoConfig;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectPhotinusTask implements CollectBlobInfoTask {
    /**
     * 真假视频采集
     * 安全能力采集操作
     * 通知： 完成、丢弃、超时
     */
    private static final String TAG = "CollectPhotinusTask";
    /**
     * Null until the first processImage of an attempt, and set back to null by reset.
     */
    private PhotinusEmulator mPhotinusEmulator = null;
    /**
     * Its width may be rounded down by the constructor before any emulator is built.
     */
    private VideoConfig mVideoConfig = new VideoConfig();
    /**
     * Entries are name_index_color for each frame the emulator accepted; photinusFail holds the
     * rejected ones.
     */
    private ArrayList<String> photinusSuccess = new ArrayList<>();
    private ArrayList<String> photinusFail = new ArrayList<>();

    private ZFaceGroupPresenter faceGroupPresenter;

    public CollectPhotinusTask(ZFaceGroupPresenter faceGroupPresenter){
        this.faceGroupPresenter = faceGroupPresenter;
        initVideoConfig();
    }

    private void initVideoConfig(){
        // Only on models matched by needResizeWidth is the width cut to a multiple of 64.
        if(needResizeWidth()){
            mVideoConfig.videoWidth = findNearestWidth(mVideoConfig.videoWidth);
        }
    }

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        // Without the photinus action no video will be completed, so the latch is counted down
        // now.
        if(!faceGroupPresenter.hasAction(LivenessAction.ACTION_PHOTINUS)){
            countDown();
        }else {
            toCompleteVideo();
        }
    }

    public void initEmulator(int w,int h,int rotation){
        // Only the first frame of an attempt builds the emulator. Later sizes and rotations are
        // ignored until reset.
        if(mPhotinusEmulator == null){
            mPhotinusEmulator = new PhotinusEmulator();
            mPhotinusEmulator.setFileName("PhotinusVideo");
            BioLog.d(TAG,"initEmulator: " + mPhotinusEmulator);
            BioLog.d(TAG,"initEmulator, mVideoConfig width: " + mVideoConfig.videoWidth + " height: " + mVideoConfig.videoHeight);
            // The rotation comes from the first frame and is kept for the whole video.
            mVideoConfig.rotation = rotation;
            mPhotinusEmulator.initialize(faceGroupPresenter.context, w, h,mVideoConfig);
            mPhotinusEmulator.addCallbackListener(new PhotinusCallbackListener() {
                @Override
                public void onEncoderMsgReport(String message) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("message",message);
                    faceGroupPresenter.record("PhotinusVideoInfo", map);
                }

                @Override
                public void onAddFrameMsg(Frame frame, boolean success) {
                    // Frames without info go into neither list.
                    if(frame != null && frame.info != null){
                        if(success){
                            photinusSuccess.add( frame.info.get(Frame.FRAME_NAME) + "_" + frame.info.get(Frame.FRAME_INDEX) + "_" + frame.info.get(Frame.FRAME_COLOR));
                        }else {
                            photinusFail.add( frame.info.get(Frame.FRAME_NAME) + "_" + frame.info.get(Frame.FRAME_INDEX) + "_" + frame.info.get(Frame.FRAME_COLOR));
                        }
                    }
                }

                @Override
                public void onFilesReady(Uri uri, String type) {
                    BioLog.d(TAG,"onFilesReady: " + type);
                    if(type.equals("ready")){
                        faceGroupPresenter.videoStatus = "SUCCESS";
                        handleVideoReady();
                    }else if(type.equals("discard")){
                        HashMap<String, String> map = new HashMap<>();
                        map.put("closeFile","reinit");
                        faceGroupPresenter.record("recordPhotinusVideoException", map);
                    }else if(type.equals("timeout")){
                        faceGroupPresenter.videoStatus = "OTHER_REASON_VideoTimeout";
                        countDown();
                    }
                }

                @Override
                public void onLockCameraParameterRequest() {

                }

                // Sets the status and records the error, but does not count down here.
                @Override
                public void onEncodeError(String code,String message) {
                    BioLog.d(TAG,"onEncodeError: ");
                    faceGroupPresenter.videoStatus = "OTHER_REASON_EncodeError";
                    HashMap<String, String> map = new HashMap<>();
                    map.put("message",message);
                    map.put("code",code);
                    faceGroupPresenter.record("recordPhotinusVideoException", map);
                }

                @Override
                public void onRecordStart(HashMap<String, String> map) {
                    faceGroupPresenter.record("startRecordPhotinusVideo", map);
                }

                @Override
                public void onRecordEnd(HashMap<String, String> map) {
                    faceGroupPresenter.record("endRecordPhotinusVideo", map);
                }
            });
            mPhotinusEmulator.begin();
        }
    }
    /**
     * Besides the latch, also passes false to changeToygerMsgThreadStatus, as each frame path
     * does.
     */
    private void countDown(){
        if(faceGroupPresenter != null){
            if(faceGroupPresenter.countDownLatch != null){
                faceGroupPresenter.countDownLatch.countDown();
            }
            changeToygerMsgThreadStatus(false);
        }
    }

    private void handleVideoReady(){
        if(faceGroupPresenter.mExtInfo != null){
            faceGroupPresenter.mExtInfo.put("photinusSuccess",photinusSuccess);
            faceGroupPresenter.mExtInfo.put("photinusFail",photinusFail);
        }
        FaceBlobElement faceBlobElement = new FaceBlobElement();
        faceBlobElement.type = "face";
        // Reads the bytes from the emulator that raised the ready callback, so this must run
        // before reset clears it.
        faceBlobElement.content = mPhotinusEmulator.getVideoBytes();
        faceBlobElement.subType = "photinusVideo";
        faceGroupPresenter.otherBlobElem.add(faceBlobElement);
        countDown();
        recordCollectVideoEnd("handlePhotinusVideoReady");
    }

    /**
     * Counts frames since construction. reset does not clear it, so indexes carry over across
     * attempts.
     */
    private int cameraFrameCount = 0;
    private void addFrame(byte[] data,HashMap<String, String> map){
        // Counted even when no emulator exists.
        cameraFrameCount ++;
        if(mPhotinusEmulator != null){
            mPhotinusEmulator.addFrame(new Frame(data,"normal",map));
        }
        changeToygerMsgThreadStatus(false);
    }

    /**
     * When no frame has arrived the emulator is null and nothing is asked to complete.
     */
    private void toCompleteVideo(){
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                if(mPhotinusEmulator != null){
                    BioLog.d(TAG,"toCompletePhotinusVideo run: " + mPhotinusEmulator);
                    // The state is set to AWAITING_COMPLETION before complete is called.
                    mPhotinusEmulator.setCurrentState(PhotinusEmulator.State.AWAITING_COMPLETION);
                    mPhotinusEmulator.complete();
                }
            }
        });
    }

    /**
     * tgFrame supplies only the rotation; the pixels come from the presenter's
     * mPreviewData.rgbData. FRAME_INDEX is the count before this frame, so the first frame is
     * tagged 0.
     */
    public void processImage(int previewW,int previewH,TGFrame tgFrame,String screenColor) {
        if(tgFrame != null && faceGroupPresenter != null){
            initEmulator(previewW,previewH, tgFrame.rotation);
            HashMap<String, String> map = new HashMap<>();
            map.put(Frame.FRAME_COLOR,screenColor);
            map.put(Frame.FRAME_NAME,"photinus_frame");
            map.put(Frame.FRAME_INDEX,String.valueOf(cameraFrameCount));
            addFrame((faceGroupPresenter.mPreviewData.rgbData).array(),map);
        }else {
            // A null frame or presenter still passes false to changeToygerMsgThreadStatus.
            changeToygerMsgThreadStatus(false);
        }
    }

    private void changeToygerMsgThreadStatus(boolean status){
        if(faceGroupPresenter != null){
            faceGroupPresenter.mToygerFaceService.changeToygerMsgThreadStatus(status);
        }
    }

    /**
     * Rounds down to a multiple of 64: 1080 gives 1024 and 720 gives 704. Widths under 64 give 0.
     */
    private int findNearestWidth(int width){
        if(width<64){
            return 0;
        }
        return width / 64 * 64;
    }

    public void reset(){
        BioLog.d(TAG,"reset photinusEmulator ");
        if(mPhotinusEmulator!=null){
            mPhotinusEmulator.reset();
            mPhotinusEmulator = null;
        }
        // The next attempt's frame lists start empty.
        photinusSuccess.clear();
        photinusFail.clear();
    }
    /**
     * A substring match, so any model name containing "Pixel" qualifies.
     */
    private boolean needResizeWidth(){
        if(Build.MODEL.contains("Pixel")) {
            return true;
        }
        return false;
    }
    private void recordCollectVideoEnd(String msg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msg",msg);
        // The config is serialized with fastjson, so the record shows any width rounding that was
        // applied.
        map.put("videoConfig", JSON.toJSONString(mVideoConfig));
        faceGroupPresenter.record("CollectPhotinusTaskEnd", map);
    }
}
