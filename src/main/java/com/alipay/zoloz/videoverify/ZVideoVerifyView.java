/*
 * Shows the voice-agreement step inside the face activity and manages screen-capture recording for
 * it. `onInitView` inflates a stub, styles the prompt and speaker icon, and adjusts the face frame
 * layout. Presenter callbacks change the views through a main-looper `Handler`, so they can be
 * called from any thread. `startPlaybackRecordService` asks the user for screen-capture consent.
 * `onActivityResult` then starts and binds `PlaybackRecordService`, and the service connection
 * hands the consent result to the controller. Failure, error and success paths stop that service.
 */
package com.alipay.zoloz.videoverify;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alipay.mobile.security.bio.accessibility.AccessibilitySpeechManager;
import com.alipay.mobile.security.bio.constants.CodeConstants;
import com.alipay.mobile.security.bio.constants.ZcodeConstants;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.utils.DisplayUtil;
import com.alipay.zoloz.toyger.R2;
import com.alipay.zoloz.videoverify.videobox.PlaybackRecordService;
import com.alipay.zoloz.videoverify.videobox.TTSPlayer;
import com.alipay.zoloz.videoverify.videobox.VideoBox;
import com.alipay.zoloz.zface.beans.AlertData;
import com.alipay.zoloz.zface.presenter.AlertManager;
import com.alipay.zoloz.zface.ui.ZFaceActivity;
import com.alipay.zoloz.zface.ui.util.AlertUtil;
import com.drabelio.builder.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drabelio.ap.com.toolkit.ui.CustomTextView;

public class ZVideoVerifyView implements ZVideoVerifiPresenter.IZVideoVerifyView {
    private static final String TAG = "ZVideoVerifyView";
    private ZFaceActivity activity;
    private CustomTextView mZfaceTopTips;
    private View viewRoot, llPrompt;
    private TextView willingReminderTextView;
    private TextView willingPromptTextView;
    private TextView confirmTextView;
    private ImageView speakerImageView;
    private Handler mainHandler;
    private AlertUtil mAlertUtil;

    /**
     * service 录屏
     */
    private boolean hasPlaybackServiceStarted = false;
    /**
     * Bound recording service, set in `onServiceConnected` and cleared on disconnect.
     */
    private PlaybackRecordService playbackRecordService = null;
    private WillingVerificationController willingVerificationController;
    private ZVideoVerifiPresenter zVideoVerifiPresenter;
    /**
     * Request code that lets `onActivityResult` pick out the screen-capture consent result from
     * other results of the activity.
     */
    private final static int REQ_PLAYBACK_CAPTURE = 8888;

    /**
     * The consent result is kept here because the service connection delivers it to the controller
     * only once binding completes.
     */
    private int playbackCaptureResultCode = 0;
    private Intent playbackCaptureResult = null;

    /**
     * True while the consent dialog is pending. It blocks a second request until
     * `onActivityResult` clears it.
     */
    private boolean isRequestingPermission = false;

    /**
     * On connect, the binder yields the service, which is passed to the controller with the saved
     * consent code and intent. On disconnect, the started flag is cleared so a later
     * `startPlaybackRecordService` can ask for consent again.
     */
    public ServiceConnection playbackRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            playbackRecordService = ((PlaybackRecordService.PlaybackRecordBinder) service).getService();
            willingVerificationController.initPlayback(playbackRecordService, playbackCaptureResultCode, playbackCaptureResult);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            willingVerificationController.onPlaybackRecordServiceDisconnected();
            playbackRecordService = null;
            hasPlaybackServiceStarted = false;
        }
    };

    public ZVideoVerifyView(ZFaceActivity activity) {
        this.activity = activity;
        // All view updates in this class are posted to this main-looper handler.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setPresenter(ZVideoVerifiPresenter presenter) {
        this.zVideoVerifiPresenter = presenter;
    }

    /**
     * `setPresenter` must run first, because the controller is read from the presenter here. This
     * also runs only once: after `inflate()` the stub leaves the hierarchy, so a second call would
     * find no stub.
     */
    public void onInitView(AlertUtil mAlertUtil) {
        this.mAlertUtil = mAlertUtil;
        willingVerificationController = zVideoVerifiPresenter.getWillingVerificationRecorder();
        ViewStub stub = activity.findViewById(R.id.stub_video_verify);
        stub.inflate();
        mZfaceTopTips = activity.findViewById(R.id.zface_top_tip_tv);
        viewRoot = activity.findViewById(R.id.ll_willing_verification);
        llPrompt = activity.findViewById(R.id.ll_prompt);
        willingReminderTextView = activity.findViewById(R.id.tv_willing_reminder);
        willingPromptTextView = activity.findViewById(R.id.tv_willing_prompt);
        confirmTextView = activity.findViewById(R.id.tv_confirm);
        speakerImageView = activity.findViewById(R.id.iv_speaker);
        // These helpers use the views found just above, so they must follow the lookups.
        setPromptBg();
        setSpeakerDrawable();
        resetText();

        // The frame and circle views may be absent, so each is checked. The frame's top margin is
        // set to 0 and the circle is made square at the progress-bar width dimension.
        View centerFrameView = activity.findViewById(R.id.centerFrameView);
        if (centerFrameView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) centerFrameView.getLayoutParams();
            layoutParams.topMargin = 0;
            centerFrameView.setLayoutParams(layoutParams);
        }
        View zfaceCircle = activity.findViewById(R.id.zface_circle);
        if (zfaceCircle != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zfaceCircle.getLayoutParams();
            layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.toyger_circle_round_processbar_layout_width);
            layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.toyger_circle_round_processbar_layout_width);
            zfaceCircle.setLayoutParams(layoutParams);
        }
    }

    private void setPromptBg() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // Rounded rectangle with an 8.8 dp corner radius, converted to pixels for this context.
        bg.setCornerRadius(DisplayUtil.dip2px(llPrompt.getContext(), 8.8f));
        bg.setColor(R2.color.zface_willing_prompt_bg_color());
        llPrompt.setBackground(bg);
    }

    private void setSpeakerDrawable() {
        StateListDrawable sld = new StateListDrawable();
        Drawable enable = tintSpeakerDrawable(R.mipmap.ic_zvideoverify_speaker_highlight, R2.color.zface_willing_confirm_txt_done_color());
        // `StateListDrawable` uses the first state set that matches. The enabled highlight must
        // therefore be added before the empty set, which matches every state. Enabling the image
        // view (see `onAgree`) switches to the highlighted icon.
        sld.addState(new int[]{android.R.attr.state_enabled}, enable);
        Drawable normal = tintSpeakerDrawable(R.mipmap.ic_zvideoverify_speaker, R2.color.zface_willing_confirm_txt_init_color());
        sld.addState(new int[]{}, normal);
        speakerImageView.setImageDrawable(sld);
    }

    private Drawable tintSpeakerDrawable(int rawId, int color) {
        Drawable speaker = ContextCompat.getDrawable(activity, rawId);
        Drawable wrapped = DrawableCompat.wrap(speaker);
        // Drawables loaded from the same resource share state. Mutating before tinting keeps the
        // tint off other uses of the icon.
        Drawable mutate = wrapped.mutate();
        DrawableCompat.setTint(mutate, color);
        return mutate;
    }

    /**
     * Restores the initial reminder, prompt and confirm texts and colors. It runs at init and each
     * time the view is shown.
     */
    private void resetText() {
        willingReminderTextView.setText(R2.string.zface_willing_tip_message());
        willingReminderTextView.setTextColor(R2.color.zface_willing_reminder_color());

        willingPromptTextView.setText(R2.string.zface_willing_prompt());
        willingPromptTextView.setTextColor(R2.color.zface_willing_prompt_init_color());

        confirmTextView.setText(R2.string.zface_willing_confirm_txt());
        confirmTextView.setTextColor(R2.color.zface_willing_confirm_txt_init_color());
    }

    public List<String> getPermission() {
        return Arrays.asList(new String[]{Manifest.permission.RECORD_AUDIO});
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /* service 录屏 start */

    private boolean checkPlaybackServicePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                mAlertUtil.alertForegroundServiceFailed();
                return false;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION) != PackageManager.PERMISSION_GRANTED) {
                mAlertUtil.alertMediaProjectionFailed();
                return false;
            }
        }
        return true;
    }

    public boolean hasPlaybackServiceStarted() {
        return hasPlaybackServiceStarted;
    }

    public void startPlaybackRecordService() {
        // Android 10 以下设备不支持录屏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mAlertUtil.alertSystemNotSupport(ZcodeConstants.ZCODE_OS_VERSION_LOW);
            return;
        }

        // The permission check runs first, so its alert can appear even when the service is
        // already started or a request is pending. Otherwise the call returns silently.
        if (!checkPlaybackServicePermission() || hasPlaybackServiceStarted || isRequestingPermission) {
            return;
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = null;
        // On API 34 and above, the capture intent is built with a config for the default display;
        // older versions use the plain intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            captureIntent = projectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            captureIntent = projectionManager.createScreenCaptureIntent();
        }
        activity.startActivityForResult(captureIntent, REQ_PLAYBACK_CAPTURE);
        // The service is not counted as started until consent returns; the pending flag guards the
        // dialog meanwhile.
        hasPlaybackServiceStarted = false;
        isRequestingPermission = true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 是采集录屏权限回调
        if (requestCode == REQ_PLAYBACK_CAPTURE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isRequestingPermission = false;
            if (resultCode == Activity.RESULT_OK) {
                hasPlaybackServiceStarted = true;

                // The consent result goes both into the start intent extras ("result", "code") and
                // into the fields the service connection reads after binding.
                Intent intent = new Intent(activity, PlaybackRecordService.class);
                intent.putExtra("result", data);
                intent.putExtra("code", resultCode);
                playbackCaptureResultCode = resultCode;
                playbackCaptureResult = data;

                // The service is started as a foreground service and also bound.
                // `BIND_AUTO_CREATE` lets the binding create it if it is not yet running.
                activity.startForegroundService(intent);
                activity.bindService(new Intent(activity, PlaybackRecordService.class), playbackRecordServiceConnection, Context.BIND_AUTO_CREATE);

                AccessibilitySpeechManager.getInstance().sayHello(drabelio.ap.com.toolkit.R2.string.accessibility_welcome_announcement());
            } else {
                // Declining consent ends the flow as a user quit.
                hasPlaybackServiceStarted = false;
                activity.sendResponse(AlertManager.RESULT_USER_QUIT, CodeConstants.USER_QUITE);
            }
            return true;
        } else {
            return false;
        }
    }

    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Unbinding a connection that was never bound throws, for example when consent was
                // declined, so the error is logged and shutdown continues.
                activity.unbindService(playbackRecordServiceConnection);
            } catch (Exception e) {
                BioLog.e(e);
            }
            // Stops the recording service whether or not the bind succeeded.
            activity.stopService(new Intent(activity, PlaybackRecordService.class));
        }
    }

    /* service 录屏 end */

    @Override
    public void showWillingVerifyView() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mZfaceTopTips != null) {
                    // The top tip is made visible before its text is cleared, so later hints have
                    // a visible place to appear.
                    if (mZfaceTopTips.getVisibility() != View.VISIBLE) {
                        mZfaceTopTips.setVisibility(View.VISIBLE);
                    }
                }
                activity.updateFaceTopTipsText("");
                viewRoot.setVisibility(View.VISIBLE);
                // Disabling the speaker selects the normal icon from the state list until
                // `onAgree` enables it.
                speakerImageView.setEnabled(false);
                resetText();

            }
        });
    }

    @Override
    public void hideWillingVerifyView() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.updateFaceTopTipsText("");
                // `INVISIBLE` hides the panel but keeps its layout space, so the face frame does
                // not shift.
                viewRoot.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onUpdateSpeech(final Spannable speech) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                willingPromptTextView.setText(speech);
            }
        });
    }

    @Override
    public void updateAnswer(final String answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                confirmTextView.setText(answer);
            }
        });
    }

    @Override
    public void hintSpeech() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                willingReminderTextView.setText(R2.string.zface_willing_tip_message());
            }
        });
    }

    @Override
    public void hintWaitingAgreement() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the guidance text with the waiting-for-agreement reminder once the face
                // check passes.
                willingReminderTextView.setText(R2.string.zface_willing_reminder());
            }
        });
    }

    @Override
    public void hintWrongAnswer() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mZfaceTopTips != null) {
                    if (mZfaceTopTips.getVisibility() != View.VISIBLE) {
                        mZfaceTopTips.setVisibility(View.VISIBLE);
                    }
                }
                // Shows the mismatch hint in the top tip area, making the tip visible first if it
                // was hidden.
                activity.updateFaceTopTipsText(R2.string.zface_willing_answer_not_match());
            }
        });
    }

    @Override
    public void hintNoVoice() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mZfaceTopTips != null) {
                    if (mZfaceTopTips.getVisibility() != View.VISIBLE) {
                        mZfaceTopTips.setVisibility(View.VISIBLE);
                    }
                }
                activity.updateFaceTopTipsText(R2.string.zface_willing_no_voice());
            }
        });
    }

    @Override
    public void onAgree() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The done color and the enabled speaker icon both mark that agreement was heard.
                confirmTextView.setTextColor(R2.color.zface_willing_confirm_txt_done_color());
                speakerImageView.setEnabled(true);
            }
        });

    }

    @Override
    public void onWillingVerificationSuccess() {
        // Unlike the other handlers, this stops the service directly rather than through
        // `mainHandler`.
        activity.stopService(new Intent(activity, PlaybackRecordService.class));
    }

    @Override
    public void onWillingVerificationFailed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Turns the willing-failure alert into an error event on the activity, then stops
                // recording.
                AlertData alertData = activity.getZFacePresenter().mAlertManager.parseAlertData(AlertManager.ALERT_WILLING_FAIL);
                activity.onErrorEvent(alertData);
                activity.stopService(new Intent(activity, PlaybackRecordService.class));
            }
        });
    }

    @Override
    public void resetUI() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Retry count 0 restarts the activity's capture flow from the start after a lost
                // face or when attempts run out.
                activity.retry(0);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A diagnostic entry is always recorded. The message and stack trace are added
                // only when an exception is present.
                Map<String, String> data = new HashMap<>();
                data.put("action", "onError");
                if (e != null) {
                    data.put("message", e.getMessage());
                    data.put("stack", Log.getStackTraceString(e));
                }
                VideoBox.record("willingVerification", data);

                // Text-to-speech failures get their own alert; any other exception, including
                // null, becomes a system-error event. The recording service is stopped in both
                // cases.
                if (e instanceof TTSPlayer.TTSException) {
                    mAlertUtil.alertTTSFailed();
                } else {
                    AlertData alertData = activity.getZFacePresenter().mAlertManager.parseAlertData(AlertManager.ALERT_SYSTEM_ERROR);
                    activity.onErrorEvent(alertData);
                }
                activity.stopService(new Intent(activity, PlaybackRecordService.class));
            }
        });
    }

    public void alertPermissionFailed(DialogInterface.OnClickListener callback) {
        // The alert appears only while `RECORD_AUDIO` is still missing. If it is granted, the
        // callback is not invoked.
        if (!hasPermission()) {
            mAlertUtil.alertRecordPermissionFailed(callback);
        }
    }
}
