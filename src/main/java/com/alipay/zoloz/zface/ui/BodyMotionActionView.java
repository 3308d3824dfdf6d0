/*
 * Draws the head-motion guide around the progress ring and writes the liveness behaviour records
 * through the presenter. Presenter events drive the action lifecycle: -10 begins a challenge, -14
 * selects the current action and places the balls, and -11 records success and briefly shows the
 * success ball. Per-frame states move the start ball toward the end ball by ballProgress while a
 * head action is current, and reset everything when the face is lost. Offsets are computed from
 * the measured ring height and applied as halved FrameLayout margins, so every direction shares
 * one layout scheme.
 */
package com.alipay.zoloz.zface.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alipay.mobile.security.bio.accessibility.AccessibilitySpeechManager;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.utils.StringUtil;
import com.alipay.zoloz.toyger.R2;
import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.zface.beans.FrameStateData;
import com.alipay.zoloz.zface.group.ZFaceGroupActivity;
import com.alipay.zoloz.zface.utils.Tools;
import com.drabelio.builder.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BodyMotionActionView extends LivenessActionView {

    private final static String TAG = "BodyMotionView";

    //球和尾巴
    private ImageView mBallStartImageView, mBallEndImageView, mArrowImageView, mBallSuccessImageView;

    /**
     * Guards the one-time detectCondEnd and poseStart records.
     */
    private boolean mIsCheckFaced = false;
    /**
     * Null means no action is selected, and isHeadMove() then returns false. It is set on -14 and
     * cleared on -10 and on face loss.
     */
    private LivenessAction mCurrentLivenessAction = null;
    /**
     * Taken from the event's "result" parameter. On -10 it is a list position, and on -14 it is
     * compared with each action's index field.
     */
    private int mCurrentActionIndex = -1;
    /**
     * The last ballProgress applied, used only to work out the logged move.
     */
    private float mCurrentBallProcess = 0.0f;//当前球的位置
    /**
     * Null until the first -14 event for a head action with orientation 0, 3, 6 or 9. It holds
     * doubled full-travel offsets per side, and ballProgress scales them.
     */
    private Rect mBallShiftRect;
    private int mCircleWidth = 0;  //进度圆环的高度，首次使用时测量


    @Override
    public void innerInitView(ZFaceGroupActivity activity) {
        // These lookups must run before any event or frame arrives, since later code dereferences
        // the views without checks.
        mArrowImageView = activity.findViewById(R.id.zface_arrow);
        mBallStartImageView = activity.findViewById(R.id.zface_ball_start);
        mBallEndImageView = activity.findViewById(R.id.zface_ball_end);
        mBallSuccessImageView = activity.findViewById(R.id.zface_ball_success);
    }

    @Override
    public void onFrameStateUpdate(FrameStateData frameStateData) {
        // Frames are ignored while the presenter is paused, including the pause taken after a head
        // action succeeds. That leaves the success ball on screen undisturbed.
        if (mZFacePresenter == null || mZFacePresenter.isPaused() || mGroupActivity.mIsShowFrame) {
            return;
        }

        BioLog.i(TAG, "state = " + frameStateData.tgFaceState + "attr =" + frameStateData.attr + " mBallShiftRect: "  + mBallShiftRect );
        // Losing the face clears the current action, so isHeadMove() stays false and the ball
        // stays hidden until the next -14 event picks an action again.
        if (!frameStateData.tgFaceState.hasFace || !frameStateData.tgFaceState.isGoodState()) {
            //没检测到脸立即重置滚动球的位置为初始位置
            mCurrentBallProcess = 0.0f;
            mCurrentLivenessAction = null;//视为玩重新开始计算。
            initBall();
            dismissBallAndArrow();
            mGroupActivity.mAlgorithmScheduleProgressBar.showProgress(0, 50, true);
            return;
        }
        float progress = frameStateData.tgFaceState.progress;//检测到人脸开始显示蓝球旋转动画
        // The ring progress is updated on every good frame, for head and non-head actions alike.
        mGroupActivity.mAlgorithmScheduleProgressBar.showProgress(progress);
        // The detectCondEnd and poseStart records are written once per view instance. Nothing in
        // this class clears the flag again.
        if (!mIsCheckFaced) {
            mIsCheckFaced = true;
            //开始检测人脸
            mZFacePresenter.record("detectCondEnd");
            mZFacePresenter.record("poseStart");
        }

        // Ball movement only applies to head actions, and only after event -14 has set
        // mBallShiftRect for the current orientation.
        if (!isHeadMove() || mBallShiftRect == null) {
            return;
        }
        // Only logged. The placement below uses the absolute ballProgress, not this difference.
        float moveRate = frameStateData.tgFaceState.ballProgress - mCurrentBallProcess;
        // From halfway on, the arrow is hidden and only the moving ball shows.
        if (frameStateData.tgFaceState.ballProgress >= 0.5) {//中间位置终端显示动画标记关闭，只显示收集进度的白色球
            mArrowImageView.setVisibility(View.GONE);
        } else {
            mArrowImageView.setVisibility(View.VISIBLE);
        }
        BioLog.i(TAG, "ballProgress = " + frameStateData.tgFaceState.ballProgress + " previousProgress = " + mCurrentBallProcess + " move = " + moveRate);
        // Stored before setPadding so the offsets below use the new progress.
        mCurrentBallProcess = frameStateData.tgFaceState.ballProgress;
        // Moves the start ball along the shift rect in proportion to ballProgress. With
        // mCircleWidth 400, mBallEndWidth 40 and orientation 0, the bottom shift is 360. A
        // progress of 0.5 gives 180, which becomes a 90 px bottom margin.
        setPadding(mBallStartImageView, (int)(mBallShiftRect.left * mCurrentBallProcess),(int)(mBallShiftRect.top * mCurrentBallProcess),(int)(mBallShiftRect.right * mCurrentBallProcess),(int)(mBallShiftRect.bottom * mCurrentBallProcess));
    }

    @Override
    public void onEvent(int code, Map<String, Object> params) {
        // params is dereferenced here, so it must be non-null for every event code.
        BioLog.i(TAG, "route|onEvent:" + code + params.toString());
        List<LivenessAction> livenessActions = mZFacePresenter.getLivenessActions();
        switch (code) {
            case -10: {
                mCurrentBallProcess = 0.0f;//检测一次就重置一次
                mCurrentLivenessAction = null;
                // "result" must be a decimal string holding a valid position in livenessActions,
                // or parsing or the get below throws.
                mCurrentActionIndex = Integer.parseInt((String) params.get("result"));
                // Builds the challengeItems value. A head action with orientation 3 followed by an
                // action named X gives the name of the head action, then "3_", then "X_".
                StringBuilder strAction = new StringBuilder();
                for (LivenessAction action : livenessActions) {
                    if (action.getName().equals(LivenessAction.ACTION_HEAD)) {
                        strAction.append(action.name).append(action.getOrientation()).append("_");
                    } else {
                        strAction.append(action.name).append("_");
                    }
                }

                if (mZFacePresenter != null) {
                    Map<String, String> logInfo = new HashMap<>();
                    // The overall start record is written only when the first action (index 0)
                    // begins.
                    if (mCurrentActionIndex == 0) {
                        logInfo.put("challengeCount", Integer.toString(livenessActions.size()));
                        logInfo.put("challengeItems", String.valueOf(strAction) );
                        mZFacePresenter.record("livenessDetectStart", logInfo);
                    }
                    // Cleared so challengeStart carries only seq and name.
                    logInfo.clear();
                    logInfo.put("seq", Integer.toString(mCurrentActionIndex));
                    // Looked up by list position. The presenter's constructor sets each action's
                    // index to its position, so this agrees with the -14 match.
                    logInfo.put("name", livenessActions.get(mCurrentActionIndex).name);
                    mZFacePresenter.record("challengeStart", logInfo);
                }
                break;
            }
            case -14: {
                //姿态检测通过，找到当前指令，球和箭头放到初始位置
                mCurrentActionIndex = Integer.parseInt((String) params.get("result"));
                // Matches on the action's own index field, not on list position. If none matches,
                // mCurrentLivenessAction keeps its previous value.
                for (LivenessAction action : livenessActions) {
                    // The first action whose index matches wins.
                    if (action.getIndex() == mCurrentActionIndex) {
                        mCurrentLivenessAction = action;
                        break;
                    }
                }
                // Head actions are tagged with name plus orientation (for example name followed by
                // 3), so logs tell directions apart. The tag is reused as "name" in later records.
                if (isHeadMove()) {
                    // isHeadMove() has already ruled out a null action here.
                    mCurrentLivenessAction.tag = mCurrentLivenessAction.name + Integer.toString(mCurrentLivenessAction.getOrientation());
                } else if (mCurrentLivenessAction != null) {
                    mCurrentLivenessAction.tag = mCurrentLivenessAction.name;
                }

                // Both posDetectEnd and the later -11 records use the tag set above as "name".
                if (mZFacePresenter != null && mCurrentLivenessAction != null) {
                    BioLog.i(TAG, "currentActionName =" + mCurrentLivenessAction.name + "orientation = " + mCurrentLivenessAction.getOrientation());
                    Map<String, String> logInfo = new HashMap<>();
                    logInfo.clear();
                    logInfo.put("seq", Integer.toString(mCurrentLivenessAction.index));
                    logInfo.put("name", mCurrentLivenessAction.tag);
                    logInfo.put("posResult", "Success");
                    //单个指令返回
                    mZFacePresenter.record("posDetectEnd", logInfo);
                }

                // A non-head action hides the guide and leaves mBallShiftRect as it was.
                if (!isHeadMove()) {
                    dismissBallAndArrow();                //如果不是头部，则把球和箭头去掉
                    break;
                }
                //重置球和箭头
                //初始化设定球和箭头的padding方式，开始把球和段进行对应移动
                initBall();
                //初始化球和尾巴
                if (mCurrentLivenessAction != null) {
                    // This places the end ball and arrow, then sets the shift rect that
                    // onFrameStateUpdate uses.
                    setBallAndArrowInitLocation(mCurrentLivenessAction.getOrientation());
                }
                break;
            }
            //到成功的位置，动画停止
            case -11: {
                // Records are written only when an action is current. A -11 event after face loss
                // cleared the action writes nothing.
                if (mZFacePresenter != null && mCurrentLivenessAction != null) {
                    Map<String, String> logInfo = new HashMap<>();
                    logInfo.clear();
                    logInfo.put("seq", Integer.toString(mCurrentLivenessAction.index));
                    logInfo.put("name", mCurrentLivenessAction.tag);
                    logInfo.put("motionResult", "Success");
                    mZFacePresenter.record("motionEnd", logInfo);
                    // The same map is reused for challengeEnd, with seq and name kept and only the
                    // result key swapped.
                    logInfo.remove("motionResult");
                    logInfo.put("challengeResult", "Success");
                    mZFacePresenter.record("challengeEnd", logInfo);
                    // livenessDetectEnd is recorded once, when the finished action's index equals
                    // the last position in the list.
                    if (mCurrentLivenessAction.index == (livenessActions.size() - 1)) {//最后一个指令结束
                        logInfo.clear();
                        logInfo.put("livenessActionResult", "Success");
                        mZFacePresenter.record("livenessDetectEnd", logInfo);
                    }
                }

                // The pause and success display apply only to head actions that are not the last
                // one. The last action ends without pausing.
                if (mCurrentLivenessAction == null || !isHeadMove() || mCurrentLivenessAction.index == (livenessActions.size() - 1)) {
                    break;
                }
                //暂停掉检测，显示成功的样式给个toast，tip提示一下，只针对头部
                if (mZFacePresenter != null) {
                    // While paused, the presenter sends no frames to the algorithm, and
                    // onFrameStateUpdate above returns at once.
                    mZFacePresenter.pause();
                }
                // The delayed resume below runs only if the same action is still current after the
                // delay. If another event replaced or cleared the action meanwhile, the presenter
                // is not resumed here.
                final int stashedActionIndex = mCurrentLivenessAction.index;//存储一份局部变量，用来校验指令未变化时才进行resume
                // Runs through Tools.runMainLooper. The success ball uses the orientation of
                // whichever action is current when this runs, which can differ from the one that
                // succeeded.
                Tools.runMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        //显示成功的球的位置
                        if (mCurrentLivenessAction != null) {
                            setSuccessBallLocation(mCurrentLivenessAction.getOrientation());
                        }
                        //展示一个统一的动作结束语音和UI信息
                        String message = R2.string.zface_challenge_end();
                        // The tip text is always set. Speech is queued only if the same message is
                        // not already waiting under "operation_guide", so quick successive
                        // successes do not stack.
                        mGroupActivity.mZfaceTopTips.setText(message);
                        AccessibilitySpeechManager accessibilityManager = AccessibilitySpeechManager.getInstance();
                        if (!accessibilityManager.isContentInQueue(message, "operation_guide")) {
                            accessibilityManager.speak(mGroupActivity.mZfaceTopTips, "operation_guide", message);
                        }
                        //延迟10ms之后继续算法流程，如果stashedActionIndex = currentActionIndex，才继续执行
                        mGroupActivity.safeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If the action changed during the delay, the presenter stays
                                // paused until something else resumes it.
                                if (mCurrentLivenessAction != null && stashedActionIndex == mCurrentLivenessAction.index) {
                                    // The guide is reset and hidden before resuming, so the next
                                    // frames start from the centred layout.
                                    mGroupActivity.mZfaceTopTips.setText("");
                                    //初始化各view位置，方便后续view的添加
                                    initBall();
                                    dismissBallAndArrow();
                                    if (mZFacePresenter != null) {
                                        mZFacePresenter.resume();
                                    }
                                    BioLog.i(TAG, "mZFacePresenter.resume();");
                                }
                            }
                        }, 10);
                    }
                });

                break;
            }
        }
    }

    /**
     * The ring height is measured once from its visible rect. If the ring is not laid out yet it
     * stays 0, and measuring is retried on the next call.
     */
    private void calculateBallWidth() {
        // Only the ring's height is measured, and it serves as the ring size for all four
        // directions.
        if (mCircleWidth == 0) {
            Rect circleRect = new Rect();
            mGroupActivity.mAlgorithmScheduleProgressBar.getGlobalVisibleRect(circleRect);
            mCircleWidth = circleRect.bottom - circleRect.top;
        }

        //避免重复性求值替换；
        if (mBallSuccessWidth != 0 && mBallEndWidth != 0) {
            return;
        }
        // Both heights are measured again whenever either one is still 0, for example before
        // layout.
        Rect successRect = new Rect();
        mBallSuccessImageView.getGlobalVisibleRect(successRect);
        mBallSuccessWidth = successRect.bottom - successRect.top;

        Rect endRect = new Rect();
        mBallEndImageView.getGlobalVisibleRect(endRect);
        mBallEndWidth = endRect.bottom - endRect.top;
    }

    /**
     * These cache the measured heights of the success and end balls.
     */
    private int mBallSuccessWidth = 0;
    private int mBallEndWidth = 0;

    //初始化球和尾巴进行显示/适配 仅针对头部
    private void setBallAndArrowInitLocation(int orientation) {
        // Measuring first ensures the offsets below use the ring size, though on a view not yet
        // laid out mCircleWidth can still be 0.
        calculateBallWidth();
        //球和尾巴的移动进行赋值，仅针对HEAD指令
        switch (orientation) {
            case 0: {
                // With mCircleWidth 400, the end ball gets a bottom margin of 200 and the arrow a
                // bottom margin of 100.
                setPadding(mBallEndImageView, 0, 0, 0, mCircleWidth);
                mArrowImageView.setRotation(270);//arrow 默认逆时针倒
                setPadding(mArrowImageView, 0, 0, 0, mCircleWidth / 2);
                // For orientations 0 and 6 the travel is the ring size minus the end ball size.
                // For 3 and 9 it is the full ring size. The arrow sits at half the ring offset.
                mBallShiftRect = new Rect(0, 0, 0, mCircleWidth - mBallEndWidth);
            }
            break;
            case 3: {
                // With mCircleWidth 400, the end ball and the start ball's full travel are both a
                // 200 left margin, so at ballProgress 1 the start ball covers the end ball.
                setPadding(mBallEndImageView, mCircleWidth, 0, 0, 0);
                mArrowImageView.setRotation(0);//arrow 默认逆时针倒
                setPadding(mArrowImageView, mCircleWidth / 2, 0, 0, 0);
                mBallShiftRect = new Rect(mCircleWidth, 0, 0, 0);
            }
            break;
            case 6: {
                // Mirrors case 0 on the top margin, including the end-ball size subtracted from
                // the travel.
                setPadding(mBallEndImageView, 0, mCircleWidth, 0, 0);
                mArrowImageView.setRotation(90);//arrow 默认逆时针倒
                setPadding(mArrowImageView, 0, mCircleWidth / 2, 0, 0);
                mBallShiftRect = new Rect(0, mCircleWidth - mBallEndWidth, 0, 0);
            }
            break;
            case 9: {
                // Mirrors case 3 on the right margin.
                setPadding(mBallEndImageView, 0, 0, mCircleWidth, 0);
                mArrowImageView.setRotation(180);//arrow 默认逆时针倒
                setPadding(mArrowImageView, 0, 0, mCircleWidth / 2, 0);
                mBallShiftRect = new Rect(0, 0, mCircleWidth, 0);
            }
            break;
            // Any other orientation leaves mBallShiftRect as it was, yet the balls and arrow are
            // still shown below.
            default:
                break;

        }
        //初始化都有显示
        mBallStartImageView.setVisibility(View.VISIBLE);
        // The success ball stays hidden from initBall(), so only the start ball, end ball and
        // arrow appear.
        mBallEndImageView.setVisibility(View.VISIBLE);
        BioLog.i("DevonmArrowImageView.setVisibility(View.VISIBLE) setBallAndArrowInitLocation ");
        mArrowImageView.setVisibility(View.VISIBLE);

    }

    /**
     * 复位各球和箭头的位置，隐藏成功球
     */
    private void initBall() {
        // All margins go back to 0 so the next orientation starts from the centred position. The
        // success ball is hidden until an action succeeds.
        setPadding(mBallStartImageView, 0, 0, 0, 0);
        // The end ball's margins are cleared too, so a new orientation never keeps the previous
        // side's offset.
        setPadding(mBallEndImageView, 0, 0, 0, 0);
        setPadding(mBallSuccessImageView, 0, 0, 0, 0);
        mBallSuccessImageView.setVisibility(View.INVISIBLE);
        // Rotation 0 is the value case 3 uses, so the arrow is reset to that case's direction.
        mArrowImageView.setRotation(0);//arrow 的复位为初始状态
    }

    /**
     * Balls are made INVISIBLE and keep their layout space. The arrow is made GONE.
     */
    private void dismissBallAndArrow() {//其它指令、检测不到人脸元素的时候消失。
        BioLog.i(TAG, "dismissBallAndArrow");
        // INVISIBLE keeps the balls' layout space, so later margin changes do not shift
        // neighbouring views.
        mBallStartImageView.setVisibility(View.INVISIBLE);
        mBallEndImageView.setVisibility(View.INVISIBLE);
        mArrowImageView.setVisibility(View.GONE);
        // The success ball is hidden only if it is currently VISIBLE, so its other states are left
        // as they are.
        if (mBallSuccessImageView.getVisibility() == View.VISIBLE) {
            mBallSuccessImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置指令成功的padding
     * @param orientation 头部动作方向
     */
    private void setSuccessBallLocation(int orientation) {
        // Cases 0, 3, 6 and 9 share the reset below, then the success ball is offset by the full
        // ring size in that direction. Any other orientation changes nothing.
        switch (orientation) {
            case 0:
                // 不要break
            case 3:

            case 6:

            case 9:
                // The start and end balls are moved back to the centre and hidden before the
                // success ball is shown.
                setPadding(mBallEndImageView, 0, 0, 0, 0);
                setPadding(mBallStartImageView, 0, 0, 0, 0);
                mBallStartImageView.setVisibility(View.INVISIBLE);
                mBallEndImageView.setVisibility(View.INVISIBLE);
                mArrowImageView.setVisibility(View.GONE);
                switch (orientation){
                    case 0:
                        // The success ball gets the same margin the end ball had for this
                        // orientation. With mCircleWidth 400 that is a bottom margin of 200, so it
                        // appears where the end ball was.
                        setPadding(mBallSuccessImageView, 0, 0, 0, mCircleWidth);
                        break;
                    case 6:
                        setPadding(mBallSuccessImageView, 0, mCircleWidth, 0, 0);
                        break;
                    case 3:
                        setPadding(mBallSuccessImageView, mCircleWidth, 0, 0, 0);
                        break;
                    case 9:
                        setPadding(mBallSuccessImageView, 0, 0, mCircleWidth, 0);
                        break;
                }

                // Shown only after its margin is set, so it never flashes at the old position.
                mBallSuccessImageView.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Values are halved into margins, so callers pass doubled offsets. With mCircleWidth 400,
     * setPadding(view, 0, 0, 0, 400) gives a bottom margin of 200. The view must sit in a
     * FrameLayout or the cast throws.
     */
    private void setPadding(ImageView view, int left, int top, int right, int bottom) {
        // Integer division rounds down, so an odd value such as 401 becomes a 200 margin.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.leftMargin = left / 2;
        layoutParams.rightMargin = right / 2;
        layoutParams.topMargin = top / 2;
        layoutParams.bottomMargin = bottom / 2;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Returns false when there is no current action or its name is null or empty.
     */
    private boolean isHeadMove() {
        // Only an exact, case-sensitive match with LivenessAction.ACTION_HEAD counts as a head
        // action.
        boolean isHead = mCurrentLivenessAction != null && !StringUtil.isNullorEmpty(mCurrentLivenessAction.getName()) && mCurrentLivenessAction.getName().equals(LivenessAction.ACTION_HEAD);
        // Logs the action object, not the result.
        BioLog.d(TAG, "isHeadMove: " + mCurrentLivenessAction);
        return isHead;
    }
}
