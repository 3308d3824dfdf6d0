/*
 * Drives one capture session. The constructor reads the remote config and turns each "name" or
 * "name:orientation" spec into a LivenessAction. start() registers the camera callback,
 * initialises the face service, arms the timeout and opens the camera. Each preview frame is
 * always shown, and it goes to the service only while the session is not stopped, paused or
 * finished. The service answers through onEvent, which is re-posted to the main thread, through
 * onStateUpdate and through onAlgorithmComplete. Camera, service and main threads share the
 * volatile flags. retry() and release() reset or end the session.
 */
package com.alipay.zoloz.zface.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.api.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.ExifData;
import com.alipay.zoloz.hardware.camera.ICameraCallback;
import com.alipay.zoloz.hardware.camera.ICameraInterface;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.toyger.face.ToygerFaceCallback;
import com.alipay.zoloz.toyger.face.ToygerFaceInfo;
import com.alipay.zoloz.toyger.face.ToygerFaceService;
import com.alipay.zoloz.toyger.face.ToygerFaceState;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.beans.PreviewData;
import com.alipay.zoloz.zface.beans.ZFaceRemoteConfig;
import com.alipay.zoloz.zface.group.task.CollectPhotinusTask;
import com.alipay.zoloz.zface.services.ZFaceRecordService;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one face capture: camera frames go to the liveness algorithm, its states and events go to
 * the screen, and when every action is done the result is handed on (after willing verification
 * when that is on). Gives up with the timeout alert when the actions are not done in time.
 */
public class ZFacePresenter extends ZFaceBasePresenter implements ICameraCallback, ToygerFaceCallback {
    private static final String TAG = "ZFacePresenter";

    public ZFaceCallback view;
    public Context context;
    public Map<String, Object> mExtInfo;
    public List<ToygerFaceInfo> mToygerFaceInfos;
    public ToygerFaceService mToygerFaceService;
    /**
     * Collections.synchronizedList makes each single add or clear lock the list, but iterating it
     * still needs an explicit synchronized block on the list. retry() empties it so a new round
     * starts without the previous round's elements.
     */
    public final List<FaceBlobElement> otherBlobElem = Collections.synchronizedList(new ArrayList<FaceBlobElement>());
    public ICameraInterface mCameraInterface;
    public AbsSurfaceView mSurfaceView;
    public int mCameraPreviewWidth;
    public int mCameraPreviewHeight;
    /**
     * Replaced by a new object on every preview frame, even while stopped or paused. It is
     * volatile so readers on other threads see the latest reference.
     */
    public volatile PreviewData mPreviewData;
    public CollectPhotinusTask collectPhotinusTask;
    public AlertManager mAlertManager;

    protected String mAppTag;
    private ZFaceRemoteConfig mRemoteConfig;
    private final List<LivenessAction> mLivenessActions = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last frame handed to the service. trySaveFrameToPhotinus reads it, so it is null until
     * the first frame that gets past the stop and pause checks.
     */
    private volatile TGFrame mLastFrame;
    /**
     * Set by pause() and resume(). While true, frames are previewed but not processed.
     */
    private volatile boolean mPaused;
    /**
     * Set by stopProcess() and cleared only at the end of retry(). It blocks both frame processing
     * and posted events.
     */
    private volatile boolean mStopped;
    /**
     * True from algorithm completion until the next initAlgorithm. Combined with mWaitingWilling,
     * it decides whether frames still reach the service after completion.
     */
    private volatile boolean mFinished;
    private volatile boolean mWaitingWilling;
    private ExifData mExifData;

    /**
     * Posted by initAlgorithm on the main handler. The mFinished check skips the alert when
     * completion set the flag but the runnable was already running.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mFinished) {
                record("faceTimeout");
                stopProcess();
                view.onErrorEvent(mAlertManager.parseAlertData(AlertManager.ALERT_TIMEOUT));
            }
        }
    };

    public ZFacePresenter(ZFaceCallback zfaceCallback, String appTag, AbsSurfaceView zFaceSurfaceView) {
        this.view = zfaceCallback;
        this.mAppTag = appTag;
        this.mSurfaceView = zFaceSurfaceView;
        this.context = zFaceSurfaceView.getContext();
        this.mCameraInterface = zFaceSurfaceView.getCameraInterface();
        this.mAlertManager = new AlertManager(context);
        this.mRemoteConfig = loadRemoteConfig(appTag);
        // Each spec is split on ':'. "head:3" gives name "head" with orientation 3, and "blink"
        // gives orientation 0. A non-numeric orientation makes parseInt throw out of the
        // constructor. The list position i becomes the action's index, which BodyMotionActionView
        // matches on event -14.
        for (int i = 0; i < mRemoteConfig.actions.size(); i++) {
            String[] spec = mRemoteConfig.actions.get(i).split(":");
            int orientation = spec.length > 1 ? Integer.parseInt(spec[1].trim()) : 0;
            mLivenessActions.add(new LivenessAction(spec[0].trim(), i, orientation));
        }
        // Created only after the action list is built, with this presenter as its callback.
        this.mToygerFaceService = new ToygerFaceService(this);
    }

    /**
     * The config is the JSON cfg of the app description named by the tag; defaults when absent.
     */
    private static ZFaceRemoteConfig loadRemoteConfig(String appTag) {
        // Each missing step falls through to a default ZFaceRemoteConfig: no service manager, no
        // app manager, no description, no cfg, or a null parse result.
        BioServiceManager serviceManager = BioServiceManager.getCurrentInstance();
        if (serviceManager != null) {
            BioAppManager appManager = serviceManager.getBioService(BioAppManager.class);
            BioAppDescription description = appManager == null ? null : appManager.getBioAppDescription(appTag);
            if (description != null && description.getCfg() != null) {
                ZFaceRemoteConfig config = JSON.parseObject(description.getCfg(), ZFaceRemoteConfig.class);
                if (config != null) {
                    return config;
                }
            }
        }
        return new ZFaceRemoteConfig();
    }

    public ZFaceRemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    public List<LivenessAction> getLivenessActions() {
        return mLivenessActions;
    }

    /**
     * Linear scan using a case-sensitive equals on the action name. An empty action list always
     * gives false.
     */
    public boolean hasAction(String actionName) {
        for (LivenessAction action : mLivenessActions) {
            if (action.getName().equals(actionName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        // The callback is set and the service initialised before the camera starts. That way the
        // first frame never reaches an uninitialised service.
        mSurfaceView.setCameraCallback(this);
        initAlgorithm();
        mSurfaceView.startCamera();
        record("faceStart");
    }

    private void initAlgorithm() {
        Map<String, Object> config = new HashMap<>();
        config.put("framesPerAction", mRemoteConfig.framesPerAction);
        config.put("photinusColors", mRemoteConfig.photinusColors);
        config.put("falcon", mRemoteConfig.getColl().falcon);
        mToygerFaceService.init(mLivenessActions, config);
        // Both completion flags are cleared here so a retry starts fresh.
        mFinished = false;
        mWaitingWilling = false;
        // Removing first keeps a retry from leaving two timeouts armed. The timeout is in seconds:
        // a value of 30 posts the runnable after 30000 ms.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, mRemoteConfig.timeout * 1000L);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    @Override
    public void onPreviewFrame(CameraData cameraData) {
        mCameraPreviewWidth = cameraData.getColorWidth();
        mCameraPreviewHeight = cameraData.getColorHeight();
        int rotation = mCameraInterface != null ? mCameraInterface.getCameraViewRotation() : 0;
        mPreviewData = new PreviewData(cameraData.getColorData(), mCameraPreviewWidth, mCameraPreviewHeight, rotation);
        view.onPreviewFrame(mPreviewData);
        // After completion, frames keep flowing only while willing verification waits, so
        // onStateUpdate can still report good frames.
        if (mStopped || mPaused || (mFinished && !mWaitingWilling)) {
            return;
        }
        TGFrame frame = new TGFrame();
        frame.data = cameraData.getColorData().array();
        frame.width = mCameraPreviewWidth;
        frame.height = mCameraPreviewHeight;
        // Converts the view rotation into the algorithm's convention. A view rotation of 90 gives
        // 270, and a rotation of 0 gives 360, not 0.
        frame.rotation = 360 - rotation;
        mLastFrame = frame;
        processImage(cameraData, frame);
    }

    /**
     * Public and empty apart from the service call, so subclasses can override it to work with
     * cameraData as well.
     */
    public void processImage(CameraData cameraData, TGFrame frame) {
        mToygerFaceService.processImage(frame);
    }

    /**
     * The event goes to the action presenters and then to the screen, in order, on the main
     * thread.
     */
    @Override
    public void onEvent(final int event, final Map<String, Object> params) {
        // Posting keeps events in arrival order on the main thread. The mStopped check runs when
        // the post executes, so events already queued before stopProcess are dropped.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStopped) {
                    return;
                }
                handleEvent(event, params);
                view.onEvent(event, params);
            }
        });
    }

    /**
     * Empty here. It runs before the view sees each event, so subclasses can react first.
     */
    public void handleEvent(int event, Map<String, Object> params) {
    }

    /**
     * Once the actions are done and willing verification waits, a good frame is a high quality
     * frame for it.
     */
    @Override
    public void onStateUpdate(ToygerFaceState state, ToygerFaceAttr attr) {
        // Not re-posted: the view gets the state on whichever thread the service calls back on.
        view.onFrameStateUpdate(new FrameStateData(state, attr));
        if (mWaitingWilling && state.isGoodState()) {
            view.onHighQualityFrame(null, attr);
        }
    }

    @Override
    public void onAlgorithmComplete(List<ToygerFaceInfo> faceInfos, Map<String, Object> extInfo) {
        // The timeout is cancelled first so it cannot fire after a successful completion.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mFinished = true;
        mToygerFaceInfos = faceInfos;
        mExtInfo = extInfo;
        record("faceAlgorithmEnd");
        // With willing verification on, the results stay in the fields and frames keep flowing
        // until innerHandleFinished clears mWaitingWilling.
        if (mRemoteConfig.getColl().enableWillingVerify) {
            mWaitingWilling = true;
        } else {
            innerHandleFinished(faceInfos, extInfo);
        }
    }

    /**
     * Stores the results, ends the willing wait and returns false. Subclasses can override it to
     * hand the result on.
     */
    public boolean innerHandleFinished(List<ToygerFaceInfo> faceInfos, Map<String, Object> extInfo) {
        mWaitingWilling = false;
        mToygerFaceInfos = faceInfos;
        mExtInfo = extInfo;
        return false;
    }

    /**
     * The frame used is whatever mLastFrame holds at the moment of the call. It is not necessarily
     * the frame that triggered the call.
     */
    public void trySaveFrameToPhotinus(String color) {
        if (collectPhotinusTask != null) {
            collectPhotinusTask.processImage(mCameraPreviewWidth, mCameraPreviewHeight, mLastFrame, color);
        } else {
            mToygerFaceService.changeToygerMsgThreadStatus(false);
        }
    }

    /**
     * What the collect tasks put into the screen's ext info goes into the service's, which the
     * blob's meta is built from.
     */
    protected void generateExtInfoData(Map<String, Object> extInfo) {
        // putAll overwrites service entries that share a key with the screen's map. Nothing
        // happens when either map is null.
        Map<String, Object> serviceExtInfo = mToygerFaceService.getExtInfo();
        if (serviceExtInfo != null && extInfo != null) {
            serviceExtInfo.putAll(extInfo);
        }
    }

    protected void addExifDataToExtInfo(Map<String, Object> extInfo) {
        if (extInfo != null && mExifData != null) {
            extInfo.put("exif", mExifData.getExifMap());
        }
    }

    @Override
    public void onExifData(ExifData exifData) {
        mExifData = exifData;
    }

    @Override
    public void onError(int error) {
        // A camera failure ends the session like a timeout but shows the system error alert.
        record("cameraError");
        stopProcess();
        view.onErrorEvent(mAlertManager.parseAlertData(AlertManager.ALERT_SYSTEM_ERROR));
    }

    public void onDegradeToCamera1(String errMsg, String errType) {
    }

    protected void recordHoneyNDKDegrade(String errMsg, String errType, String acType) {
        Map<String, String> params = new HashMap<>();
        params.put("errMsg", errMsg);
        params.put("errType", errType);
        params.put("acType", acType);
        record("honeyNdkDegrade", params);
    }

    /**
     * The record is written immediately on the calling thread, while the view is called later on
     * the main thread.
     */
    public void onComplete(final List<FaceBlobElement> elements, final byte[] key, final boolean isUTF8) {
        record("faceComplete");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                view.onComplete(elements, key, isUTF8);
            }
        });
    }

    @Override
    public void stopProcess() {
        // Only processing and the timeout stop. The camera keeps running, so preview frames are
        // still shown.
        mStopped = true;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Starts the capture again from the first action, dropping what the last round collected.
     */
    @Override
    public void retry(int retryType) {
        // mStopped is cleared last, after initAlgorithm. Until then, frames and posted events are
        // still skipped, so none reach the service before it is re-initialised.
        Map<String, String> params = new HashMap<>();
        params.put("retryType", String.valueOf(retryType));
        record("faceRetry", params);
        otherBlobElem.clear();
        mToygerFaceInfos = null;
        mExtInfo = null;
        mPaused = false;
        initAlgorithm();
        mStopped = false;
    }

    @Override
    public void release() {
        // The session is stopped before the camera and service are released, so late frames are
        // skipped.
        stopProcess();
        mSurfaceView.stopCamera();
        mToygerFaceService.release();
    }

    public void record(String eventID) {
        record(eventID, new HashMap<String, String>());
    }

    public void record(String eventID, Map<String, String> params) {
        // Falls back to a debug log when no record service is registered, so records are never
        // lost silently.
        BioServiceManager serviceManager = BioServiceManager.getCurrentInstance();
        ZFaceRecordService recordService = serviceManager == null ? null : serviceManager.getBioService(ZFaceRecordService.class);
        if (recordService != null) {
            recordService.write(eventID, params);
        } else {
            BioLog.d(TAG, "record: " + eventID + " " + params);
        }
    }
}
