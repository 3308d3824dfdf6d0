/*
 * Drives the face capture screen from start to result. onCreate finds the bio app description for
 * the intent's tag and ends at once with a system error if there is none; otherwise it builds the
 * views and the presenter, sets up willing verification, and starts the presenter. Presenter
 * callbacks pass frames on to willing verification, update the tips and the ring on the UI thread,
 * and raise error dialogs through AlertUtil. Every way out goes through sendResponse, whose
 * mResponseSent flag lets only one result reach the caller before the activity finishes.
 */
package com.alipay.zoloz.zface.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alipay.mobile.security.bio.accessibility.AccessibilitySpeechManager;
import com.alipay.mobile.security.bio.constants.CodeConstants;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.videoverify.ZVideoVerifiPresenter;
import com.alipay.zoloz.videoverify.ZVideoVerifyView;
import com.alipay.zoloz.zface.beans.AlertData;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.beans.PreviewData;
import com.alipay.zoloz.zface.presenter.AlertManager;
import com.alipay.zoloz.zface.presenter.ZFaceBasePresenter;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;
import com.alipay.zoloz.zface.presenter.ZFacePresenter;
import com.alipay.zoloz.zface.services.ZFaceRecordService;
import com.alipay.zoloz.zface.ui.util.AlertUtil;
import com.alipay.zoloz.zface.ui.widget.RoundProgressBar;
import com.drabelio.builder.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drabelio.ap.com.toolkit.ui.CustomTextView;

/**
 * Base of the face screens: lays out the page, makes the presenter (and, when the config asks for
 * it, willing verification), hands camera frames and states on to willing verification, and ends
 * with one response: the face blob, the user quitting, or the result of an error dialog.
 */
public abstract class ZFaceActivity extends BioFragmentContainer implements ZFaceCallback {
    private static final String TAG = "ZFaceActivity";
    public static final String EXTRA_APP = "com.drabelio.mobile.security.bio.action.intent.app";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * where any other code is ignored.
     */
    private static final int REQ_RECORD_AUDIO = 8887;

    protected String mAppTag;
    protected ZFacePresenter mZFacePresenter;
    protected ZVideoVerifyView mVideoVerifyView;
    protected ZVideoVerifiPresenter mVideoVerifiPresenter;
    protected LivenessActionView mCurrentActionView;
    protected AbsSurfaceView mSurfaceView;
    protected AlertUtil mAlertUtil;
    /**
     * Bound to the main looper in onCreate, so anything posted to it runs on the UI thread,
     * whatever thread posts it.
     */
    public Handler safeHandler;
    /**
     * Written only inside the UI-thread runnable of onFrameComplete.
     */
    public boolean mIsShowFrame;
    public RoundProgressBar mAlgorithmScheduleProgressBar;
    public CustomTextView mZfaceTopTips;
    /**
     * Guards sendResponse; once it is true it stays true for the life of the activity.
     */
    private boolean mResponseSent;

    protected abstract int getLayoutResId();

    /**
     * onCreate passes this activity as the presenter's callback and the preview view as its camera
     * surface.
     */
    protected abstract ZFaceBasePresenter createPresenter(ZFaceCallback callback, AbsSurfaceView surfaceView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        safeHandler = new Handler(Looper.getMainLooper());
        // The tag from the launching intent selects the bio app description below.
        mAppTag = getIntent().getStringExtra(EXTRA_APP);
        BioServiceManager serviceManager = BioServiceManager.getCurrentInstance();
        BioAppManager appManager = serviceManager == null ? null : serviceManager.getBioService(BioAppManager.class);
        mBioAppDescription = appManager == null ? null : appManager.getBioAppDescription(mAppTag);
        // Without a description the screen cannot run, so it reports a system error and finishes
        // before any view or presenter is made.
        if (mBioAppDescription == null) {
            BioLog.e(TAG, "onCreate: no bio app for tag " + mAppTag);
            sendResponse(AlertManager.RESULT_SYSTEM_ERROR, CodeConstants.SYSTEM_EXC);
            finish();
            return;
        }
        serviceManager.putBioService(ZFaceRecordService.class.getName(), ZFaceRecordService.class);
        mAlertUtil = new AlertUtil(this);
        mSurfaceView = findViewById(R.id.zface_surface_view);
        // start() is called only at the end of onCreate, after the views, the speech manager and
        // the audio permission request have been set up.
        ZFaceBasePresenter presenter = createPresenter(this, mSurfaceView);
        onInitView();
        AccessibilitySpeechManager.getInstance().init(this, findViewById(R.id.zface_root), null);
        if (mVideoVerifyView != null) {
            mVideoVerifyView.onInitView(mAlertUtil);
            // If the record-audio permission is already held, playback recording starts now;
            // otherwise it waits for onRequestPermissionsResult.
            if (mVideoVerifyView.hasPermission()) {
                mVideoVerifyView.startPlaybackRecordService();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            }
        }
        presenter.start();
    }

    /**
     * Runs after the presenter is made, so the views may look it up.
     */
    protected void onInitView() {
        mZfaceTopTips = findViewById(R.id.zface_top_tip_tv);
        mAlgorithmScheduleProgressBar = findViewById(R.id.zface_circle);
    }

    public ZFacePresenter getZFacePresenter() {
        return mZFacePresenter;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or any result when there is no willing-verification
        // view, are left to the base class alone.
        if (requestCode != REQ_RECORD_AUDIO || mVideoVerifyView == null) {
            return;
        }
        // An empty grantResults array, which Android gives when the request is interrupted, counts
        // as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mVideoVerifyView.startPlaybackRecordService();
        } else {
            // On refusal, capture is stopped first; the dialog's only button then ends the screen
            // with a user-quit response.
            stopProcess();
            mVideoVerifyView.alertPermissionFailed(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResponse(AlertManager.RESULT_USER_QUIT, CodeConstants.USER_QUITE);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The verification view sees activity results first, and the base class handles one only
        // when the view does not consume it.
        if (mVideoVerifyView != null && mVideoVerifyView.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFrameStateUpdate(FrameStateData frameStateData) {
        if (mVideoVerifiPresenter != null) {
            mVideoVerifiPresenter.onFrameStateUpdate(frameStateData);
        }
    }

    @Override
    public void onPreviewFrame(PreviewData previewData) {
        if (mVideoVerifiPresenter != null) {
            mVideoVerifiPresenter.onPreviewFrame(previewData);
        }
    }

    @Override
    public void onHighQualityFrame(Bitmap bitmap, ToygerFaceAttr attr) {
        if (mVideoVerifiPresenter != null) {
            mVideoVerifiPresenter.onHighQualityFrame(bitmap, attr);
        }
    }

    @Override
    public void onFrameComplete(final boolean showFrame) {
        // runOnUiThread lets this be called from any thread; the ring is filled to 100 of 100 and
        // the tips are cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsShowFrame = showFrame;
                mAlgorithmScheduleProgressBar.showProgress(1f);
                updateFaceTopTipsText("");
            }
        });
    }

    @Override
    public void switchToCamera1(boolean toCamera1) {
        mSurfaceView.startCamera();
    }

    @Override
    public void releaseCameraView() {
        mSurfaceView.stopCamera();
    }

    public void updateFaceTopTipsText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mZfaceTopTips.setText(text);
            }
        });
    }

    @Override
    public void onErrorEvent(final AlertData alertData) {
        // Capture is stopped even while the activity is finishing, but the dialog is shown only
        // while it is not.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopProcess();
                if (!isFinishing()) {
                    mAlertUtil.alert(alertData);
                }
            }
        });
    }

    /**
     * Clearing the current action view first means the next action sets a fresh one; willing
     * verification, when present, retries with the same type.
     */
    public void retry(int retryType) {
        mCurrentActionView = null;
        mZFacePresenter.retry(retryType);
        if (mVideoVerifiPresenter != null) {
            mVideoVerifiPresenter.retry(retryType);
        }
    }

    /**
     * Stops only willing verification; with none present this does nothing.
     */
    public void stopProcess() {
        if (mVideoVerifiPresenter != null) {
            mVideoVerifiPresenter.stopProcess();
        }
    }

    /**
     * The face blob and its sealed key go back Base64-encoded in the response's ext info.
     */
    @Override
    public void onComplete(List<FaceBlobElement> elements, byte[] key, boolean isUTF8) {
        // Only the first element's content is sent, so the list must not be empty, or get(0) would
        // throw.
        Map<String, String> extInfo = new HashMap<>();
        // NO_WRAP keeps each Base64 value on one line, with no newline characters inside the map
        // values.
        extInfo.put("faceBlob", Base64.encodeToString(elements.get(0).content, Base64.NO_WRAP));
        extInfo.put("blobKey", Base64.encodeToString(key, Base64.NO_WRAP));
        // The flag is sent as the string "true" or "false".
        extInfo.put("isUTF8", String.valueOf(isUTF8));
        // Success goes through the same once-only guard, so if a quit or error response was
        // already sent, this one is dropped while the screen still finishes.
        sendResponse(AlertManager.RESULT_SUCCESS, CodeConstants.SUCCESS, extInfo);
        finish();
    }

    public void sendResponse(int result, String subCode) {
        sendResponse(result, subCode, null);
    }

    /**
     * Only the first response of the screen is sent.
     */
    private void sendResponse(int result, String subCode, Map<String, String> extInfo) {
        if (mResponseSent) {
            return;
        }
        mResponseSent = true;
        // The one sub code fills both sub-code arguments of sendResponseWithSubcode.
        sendResponseWithSubcode(result, subCode, subCode, extInfo);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a user quit: verification is stopped, a user-quit response is sent and
        // the screen finishes.
        stopProcess();
        sendResponse(AlertManager.RESULT_USER_QUIT, CodeConstants.USER_QUITE);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Each part is released only if it exists, since onCreate may return early before any of
        // them is made.
        if (mZFacePresenter != null) {
            mZFacePresenter.release();
        }
        if (mVideoVerifiPresenter != null) {
            mVideoVerifiPresenter.release();
        }
        if (mVideoVerifyView != null) {
            mVideoVerifyView.onDestroy();
        }
        super.onDestroy();
    }
}
