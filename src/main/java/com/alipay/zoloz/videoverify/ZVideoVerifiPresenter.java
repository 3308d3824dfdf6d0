/*
 * Connects face-capture events to a voice-agreement recorder and passes the recorder's callbacks
 * on to a view. Preview frames go to the controller, which is initialized and started the first
 * time `canInit()` allows it. Frames without a face go to the controller as a lost-face signal.
 * Each no-voice, wrong-answer or success callback adds one attempt entry to `records`, and a face
 * check or a lost face clears the list. On success, `generateBlob` adds the recorded video and the
 * JSON of the attempts to the face presenter's extra blob elements before it finishes.
 */
package com.alipay.zoloz.videoverify;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.videoverify.bean.WillingVerifycationRetryRecords;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.beans.PreviewData;
import com.alipay.zoloz.zface.presenter.ZFacePresenter;

public class ZVideoVerifiPresenter implements WillingVerificationController.IWillingVerificationCallback {
    private static final String TAG = ZVideoVerifiPresenter.class.getSimpleName();
    private Context context;
    private ZFacePresenter zFacePresenter;
    private IZVideoVerifyView view;
    private WillingVerificationController willingVerificationController;
    /**
     * Attempt log for the current verification cycle. It is cleared by `onCheckFace` and
     * `onHandleLostFace`, and serialized to JSON in `generateBlob`.
     */
    private WillingVerifycationRetryRecords records = new WillingVerifycationRetryRecords();

    public ZVideoVerifiPresenter(Context context, IZVideoVerifyView view, ZFacePresenter zFacePresenter) {
        // The controller is built from the constructor argument before the fields are set, so
        // `zFacePresenter` must expose a remote config whose `coll` carries `nlsToken`.
        willingVerificationController = new WillingVerificationController(context, zFacePresenter.getRemoteConfig().getColl().nlsToken, this);
        this.context = context;
        this.view = view;
        this.zFacePresenter = zFacePresenter;
    }

    public WillingVerificationController getWillingVerificationRecorder() {
        return willingVerificationController;
    }

    /**
     * 仅在录制中时停止录制
     */
    public void stopProcess() {
        if (willingVerificationController.isRunning()) {
            willingVerificationController.stopRecord();
        }
    }

    public void release() {
        willingVerificationController.release();
    }

    /**
     * 回调
     */
    public void onFrameStateUpdate(FrameStateData data) {
        // Only frames with no face reach the controller; frames that have a face are ignored here.
        if (!data.attr.hasFace) {
            willingVerificationController.onLostFace();

        }
    }

    public void onPreviewFrame(PreviewData data) {
        // When `canInit()` allows it, the controller is sized from this frame's width, height and
        // rotation and recording starts before the frame is fed. The same frame is then fed like
        // every later one.
        if (willingVerificationController.canInit()) {
            willingVerificationController.init(data.mPreviewWidth, data.mPreviewHeight, data.rotation);
            willingVerificationController.startRecord();
        }
        willingVerificationController.feedCameraFrame(data.rgbData.array());
    }

    public void onHighQualityFrame(Bitmap bitmapToExport, final ToygerFaceAttr attr) {
        willingVerificationController.onHighQualityFrame();
    }

    public interface IZVideoVerifyView {
        void showWillingVerifyView();

        void hideWillingVerifyView();

        void updateAnswer(String recogResult);

        /**
         * 更新当前应该朗读的话的颜色
         *
         * @param text text
         */
        void onUpdateSpeech(Spannable text);

        /**
         * 引导语音
         */
        void hintSpeech();

        /**
         * 此方法用于checkfacelost通过后提示语音
         */
        void hintWaitingAgreement();

        /**
         * 识别不对
         */
        void hintWrongAnswer();

        /**
         * 语音没听到
         */
        void hintNoVoice();

        /**
         * 用户同意
         */
        void onAgree();

        /**
         * 愿意核验成功
         */
        void onWillingVerificationSuccess();

        /**
         * 愿意核验失败
         */
        void onWillingVerificationFailed();

        /**
         * 丢脸、追加次数到上限重新采集
         */
        void resetUI();

        /**
         * 异常情况结束
         *
         * @param e 异常
         */
        void onError(Exception e);
    }

    /**
     * Builds two "face" blob elements and appends them to the face presenter's `otherBlobElem`:
     * the controller's video file content and the UTF-8-free default-charset bytes of `records` as
     * JSON. Call it before `innerHandleFinished`, as `onWillingVerificationSuccess` does, so both
     * elements are in place when the presenter finishes.
     */
    public void generateBlob() {
        FaceBlobElement videoElement = new FaceBlobElement();
        videoElement.type = "face";
        videoElement.subType = "willingVerifyVideo";
        videoElement.content = willingVerificationController.getVideoFile();
        zFacePresenter.otherBlobElem.add(videoElement);
        FaceBlobElement retryRecordsElement = new FaceBlobElement();
        retryRecordsElement.type = "face";
        retryRecordsElement.subType = "willingRetryRecords";
        retryRecordsElement.content = JSON.toJSONString(records).getBytes();
        zFacePresenter.otherBlobElem.add(retryRecordsElement);
    }

    @Override
    public void onCheckFace() {
        // A new face check starts a fresh attempt history.
        records.retryRecords.clear();
    }

    @Override
    public void onHandleLostFace() {
        // Losing the face discards the attempts so far and sends the view back to its retry state.
        records.retryRecords.clear();
        view.resetUI();
    }

    @Override
    public void onInited() {

    }

    @Override
    public void onStartSpeech() {
        view.showWillingVerifyView();
        view.hintSpeech();
    }

    @Override
    public void onReadyForWillingRecognizer() {

    }

    @Override
    public void onUpdateSpeech(Spannable text) {
        view.onUpdateSpeech(text);
    }

    @Override
    public void onNoVoice(int retryTime) {
        WillingVerifycationRetryRecords.RetryRecord record = new WillingVerifycationRetryRecords.RetryRecord();
        // `retryTime` is zero-based, so the first silent attempt (0) is stored as attempt 1. An
        // empty `userInput` marks that nothing was recognized.
        record.attemptNumber = retryTime + 1;
        record.userInput = "";
        record.status = "NO_RESPONSE";
        records.retryRecords.add(record);
        view.hintNoVoice();
    }

    @Override
    public void onWrongAnswer(int retryTime, String recogResult) {
        WillingVerifycationRetryRecords.RetryRecord record = new WillingVerifycationRetryRecords.RetryRecord();
        // Keeps the recognized text that did not match, so the blob shows what the user actually
        // said.
        record.attemptNumber = retryTime + 1;
        record.userInput = recogResult;
        record.status = "WRONG_ANSWER";
        records.retryRecords.add(record);
        view.hintWrongAnswer();
        view.updateAnswer(recogResult);
    }

    @Override
    public void onSuccessAnswer(int cycle, String recogResult) {
        // `finalResult` is set only here; the other callbacks leave it as first initialized.
        records.finalResult = "success";
        WillingVerifycationRetryRecords.RetryRecord record = new WillingVerifycationRetryRecords.RetryRecord();
        record.attemptNumber = cycle + 1;
        record.userInput = recogResult;
        record.status = "SUCCESS";
        records.retryRecords.add(record);
        view.updateAnswer(recogResult);
        view.onAgree();
    }

    @Override
    public void onWillingVerificationSuccess() {
        // The blob is added first, so the face presenter's finish handling sees the video and
        // attempt log, and only then is the view told.
        generateBlob();
        zFacePresenter.innerHandleFinished(zFacePresenter.mToygerFaceInfos, zFacePresenter.mExtInfo);
        view.onWillingVerificationSuccess();
    }

    @Override
    public void onWillingVerificationFailed() {
        view.onWillingVerificationFailed();
    }

    @Override
    public void onError(Exception e) {
        view.onError(e);
    }

    @Override
    public void hintWaitingAgreement() {
        view.hintWaitingAgreement();
    }

    public void retry(int retryTimes) {
        view.hideWillingVerifyView();
        // Recording is restarted only from the stopped state; an idle or running controller is
        // left as it is.
        if (isStoped()) {
            willingVerificationController.startRecord();
        }
    }

    /**
     * 视频没有开始
     */
    public boolean isIdle() {
        return willingVerificationController.isIdle();
    }

    /**
     * 视频开始
     */
    public boolean isRunning() {
        return willingVerificationController.isRunning();
    }

    /**
     * 录制已停止
     */
    public boolean isStoped() {
        return willingVerificationController.isStoped();
    }

    /**
     * 愿意核验录制中...
     */
    public boolean isInWillingVerifyCationProgress(boolean currentThread) {
        // Forwards the thread flag unchanged; its meaning is defined by the controller.
        return willingVerificationController.isInWillingVerifyCationProgress(currentThread);
    }
}
