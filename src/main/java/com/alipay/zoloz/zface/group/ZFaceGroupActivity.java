package com.alipay.zoloz.zface.group;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.videoverify.ZVideoVerifiPresenter;
import com.alipay.zoloz.videoverify.ZVideoVerifyView;
import com.alipay.zoloz.zface.action.ZFacePhotinusActionPresenter;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.presenter.ZFaceBasePresenter;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;
import com.alipay.zoloz.zface.ui.BodyMotionActionView;
import com.alipay.zoloz.zface.ui.LivenessActionView;
import com.alipay.zoloz.zface.ui.PhotinusActionView;
import com.alipay.zoloz.zface.ui.SurfaceScaleActionView;
import com.alipay.zoloz.zface.ui.ZFaceActivity;
import com.drabelio.builder.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that runs several liveness actions in turn and shows one action view per action name,
 * switching views as events move through the action list.
 */
public class ZFaceGroupActivity extends ZFaceActivity {

    private static final String TAG = "ZFaceGroupActivity";

    private ZFaceActionPresenter mPhotinusActionPresenter;
    private HashMap<String, LivenessActionView> mViewActionMap  = new HashMap<String, LivenessActionView>();
    private LivenessAction      mCurrentLivenessAction = null;

    private int                 mCurrentActionIndex    = -1;

    private boolean hasInitScaleViewAction = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_multiaction;
    }

    @Override
    protected void onInitView() {
        super.onInitView();
        initActionViewMap();
    }

    private void initActionViewMap() {
        // One instance backs head, mouth-open and blink. The loop below therefore calls its
        // onInitView once per map entry, three times in all.
        BodyMotionActionView singleView = new BodyMotionActionView();
        mViewActionMap.put(LivenessAction.ACTION_HEAD, singleView);
        mViewActionMap.put(LivenessAction.ACTION_MOUTH_OPEN, singleView);
        mViewActionMap.put(LivenessAction.ACTION_PHOTINUS, new PhotinusActionView());
        mViewActionMap.put(LivenessAction.ACTION_BLINK, singleView);

        for (Map.Entry<String, LivenessActionView> entry : mViewActionMap.entrySet()) {
            entry.getValue().onInitView(this);
        }
    }

    @Override
    protected ZFaceBasePresenter createPresenter(ZFaceCallback callback, AbsSurfaceView surfaceView) {
        mAppTag = this.getIntent().getStringExtra(EXTRA_APP);

        mZFacePresenter = new ZFaceGroupPresenter(callback, mAppTag, surfaceView);

        // The cast works because ZFaceGroupPresenter implements ZGroupPresenterDelegate. Another
        // presenter type here would throw ClassCastException.
        mPhotinusActionPresenter = new ZFacePhotinusActionPresenter(callback,
            (ZGroupPresenterDelegate) mZFacePresenter);

        // The video verify view and presenter exist only when this flag is on. Elsewhere they are
        // checked for null.
        boolean isEnableVerify = mZFacePresenter.getRemoteConfig().getColl().enableWillingVerify;
        if (isEnableVerify) {
            mVideoVerifyView = new ZVideoVerifyView(this);
            mVideoVerifiPresenter = new ZVideoVerifiPresenter(this, mVideoVerifyView,
                mZFacePresenter);
            mVideoVerifyView.setPresenter(mVideoVerifiPresenter);
        }

        return mZFacePresenter;
    }

    @Override
    public void onEvent(final int event, Map<String, Object> params) {

        final List<LivenessAction> actionList = mZFacePresenter.getLivenessActions();

        // Looks up the current action by the index stored at the last -10 event. If no action in
        // the list has that index, the current action stays as it was.
        if (event == -14) {
            for (LivenessAction action : actionList) {
                if (action.getIndex() == mCurrentActionIndex) {
                    mCurrentLivenessAction = action;
                    break;
                }
            }
        } else if (event == -10) {
            // Clears the current action and stores the next index. A missing or non-numeric
            // "result" makes parseInt throw NumberFormatException.
            mCurrentLivenessAction = null;
            mCurrentActionIndex = Integer.parseInt((String) params.get("result"));
        }
        // Runs for every event, so any event that arrives while no action is current clears the
        // action view.
        setLivenessView(actionList);

        // The event reaches the view only after the view has been switched, so a newly chosen view
        // sees the event that selected it.
        if (mCurrentActionView != null) {
            mCurrentActionView.onEvent(event, params);
        }

    }

    @Override
    public void onFrameStateUpdate(FrameStateData frameStateData) {
        super.onFrameStateUpdate(frameStateData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentActionView != null) {
                    // No frame state reaches the action view while willing verification is in
                    // progress.
                    if (mVideoVerifiPresenter == null
                        || !mVideoVerifiPresenter.isInWillingVerifyCationProgress(false)) {
                        mCurrentActionView.onFrameStateUpdate(frameStateData);
                    }
                }
            }
        });

    }

    @Override
    public void changePageColor(final String colorParam) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentActionView != null) {
                    mCurrentActionView.changeColor(colorParam);

                    // For the photinus action, the frame is saved 180 ms after the new color is
                    // applied to the view, not at the same moment.
                    if (LivenessAction.ACTION_PHOTINUS.equals(getCurrentActionName())) {
                        safeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mZFacePresenter.trySaveFrameToPhotinus(colorParam);
                            }
                        }, 180);//delay 180ms
                    }
                }
            }
        });
    }

    @Override
    public String getCurrentActionName() {
        return mCurrentLivenessAction != null ? mCurrentLivenessAction.getName() : "";
    }

    private void setLivenessView(List<LivenessAction> livenessActions) {
        if (mCurrentLivenessAction == null) {
            mCurrentActionView = null;
        } else {

            // The scale view is built once, the first time any action becomes current. Only the
            // action list of that moment is scanned.
            initScaleAction(livenessActions);

            mCurrentActionView = mViewActionMap.get(getCurrentActionName());
            ZFaceGroupPresenter presenter = (ZFaceGroupPresenter) mZFacePresenter;
            // Only photinus routes camera frames to its own action presenter. Other actions clear
            // it, so the group presenter handles frames itself.
            if (getCurrentActionName().equals(LivenessAction.ACTION_PHOTINUS)) {
                presenter.setCurrentActionPresenter(mPhotinusActionPresenter);
            } else {
                presenter.setCurrentActionPresenter(null);
            }
            BioLog.d(TAG, "setLivenessView: " + mCurrentActionView);
        }
    }

    private void initScaleAction(List<LivenessAction> livenessActions) {
        if (!hasInitScaleViewAction) {
            for (LivenessAction livenessAction : livenessActions) {
                if (livenessAction.getName().equals(LivenessAction.ACTION_VIEW_SCALE)) {
                    SurfaceScaleActionView surfaceScaleActionView = new SurfaceScaleActionView();
                    surfaceScaleActionView.onInitView(this);
                    mViewActionMap.put(LivenessAction.ACTION_VIEW_SCALE, surfaceScaleActionView);
                }
            }
            hasInitScaleViewAction = true;
        }
    }

    @Override
    public void stopProcess() {
        super.stopProcess();
        if (null != mZFacePresenter) {
            mZFacePresenter.stopProcess();
        }
    }
}
