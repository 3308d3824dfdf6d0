/*
 * Runs a face-and-voice consent recording by pairing a state machine with five media parts: camera
 * video (VideoBox), text-to-speech prompts, microphone capture, speech recognition and screen
 * playback capture. Each part's callbacks become state-machine messages. The machine reports each
 * new state back through onStateUpdate, which starts, resets, stops or releases the parts and
 * passes progress to the host's IWillingVerificationCallback, mostly through the main looper.
 * Hosts call initPlayback, then init, then startRecord, then signal a usable face with
 * onHighQualityFrame, and end with stopRecord or release.
 */
package com.alipay.zoloz.videoverify;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import com.alipay.zoloz.toyger.R2;
import com.alipay.zoloz.utils.AppUtils;
import com.alipay.zoloz.videoverify.aliasr.WillingRecognizerWS;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.AskingQuestionState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.CheckingFaceState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.ErrorState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.FailedState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.FinalizedState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.IWillingVerificationStateCallback;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.IdleState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.InitializedState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.NoVoiceState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.RunningState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.State;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.StopState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.SuccessState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.VoiceNotMatchState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.WaitingForAgreementState;
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.WillingVerificatiionMessage;
import com.alipay.zoloz.videoverify.videobox.MicRecorder;
import com.alipay.zoloz.videoverify.videobox.MicRecorder.IMicRecorderCallback;
import com.alipay.zoloz.videoverify.videobox.PlaybackRecorder;
import com.alipay.zoloz.videoverify.videobox.PlaybackRecorder.IPlaybackRecordCallback;
import com.alipay.zoloz.videoverify.videobox.TTSPlayer;
import com.alipay.zoloz.videoverify.videobox.TTSPlayer.ITTSPlayerCakkback;
import com.alipay.zoloz.videoverify.videobox.VideoBox;
import com.alipay.zoloz.videoverify.videobox.WillingRecognizer;
import com.alipay.zoloz.videoverify.videobox.WillingRecognizer.IWillingRecognizerCakkback;

import java.util.Locale;

public class WillingVerificationController implements
                                          IWillingVerificationStateCallback {

    private static final String TAG = "WillingVeri...Recorder";
    /**
     * Built with this controller as its owner; its handler becomes the worker thread below.
     */
    private WillingVerificationStateMachine stateMachine = new WillingVerificationStateMachine(this);
    /**
     * Worker thread shared with the state machine: mic buffers, camera frames, playback setup and
     * lost-face checks are posted here so they run one after another on that thread.
     */
    private Handler workerHandler = stateMachine.getHandler();
    private Context context;

    private String nlsToken;

    private VideoBox videoBox = new VideoBox();
    private TTSPlayer ttsPlayer = new TTSPlayer();
    private MicRecorder micRecorder = new MicRecorder();
    /**
     * Stays null when there is neither a local recognizer nor a supported locale, and the
     * constructor then sends an error; it can later be replaced by a WillingRecognizerWS on the
     * first retry.
     */
    private WillingRecognizer willingRecognizer;
    private PlaybackRecorder playbackRecorder = new PlaybackRecorder();
    /**
     * Counts hints replayed after a wrong answer or silence: raised by the TTS hint-done
     * callbacks, reset to 0 on each entry to CheckingFaceState, and passed to the host's answer
     * callbacks.
     */
    private int willingRetryCount = 0;
    private IWillingVerificationCallback callback;

    /**
     * Recognizer lifecycle calls and most host notifications are posted here so they run on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only once the playback recorder is initialized on Android 10 (API 29) or later, and
     * cleared again by _release; together with isStarted it gates canInit.
     */
    private boolean playbackInited = false;
    /**
     * Cleared by init and set by startRecord, so canInit turns false once recording has begun.
     */
    private boolean isStarted = false;

    /**
     * The recognizer is chosen first because its callback is only attached when one was created.
     */
    public WillingVerificationController(Context context, String nlsToken,
                                         IWillingVerificationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.nlsToken = nlsToken;

        Locale locale = AppUtils.getHummerLocale(context);
        // Prefers the on-device recognizer; the websocket one is used only for English or Chinese
        // locales. For example, with no local recognizer and a "fr" locale nothing is built, and
        // the error at the end of the constructor is sent.
        if (WillingRecognizer.localSpeechRecognizerAvailable(context)) {
            willingRecognizer = new WillingRecognizer();
        } else if (locale != null && ("en".equals(locale.getLanguage())
                                      || "zh".equals(locale.getLanguage()))) {
            WillingRecognizerWS recognizerWS = new WillingRecognizerWS();
            // The websocket recognizer uses the same token that the TTS player later receives in
            // init.
            recognizerWS.setAccessToken(nlsToken);
            willingRecognizer = recognizerWS;
        }


        videoBox.setCallback(new VideoBox.IVideoBoxCallback() {
            @Override
            public void onError(Exception e) {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, e);
            }
        });

        ttsPlayer.setCallback(new ITTSPlayerCakkback() {
            // Each hint-done callback counts one retry before going back to
            // WaitingForAgreementState; the first wrong answer moves the count from 0 to 1, which
            // sets off the recognizer switch in onStateUpdate.
            @Override
            public void onHindWrongAnswerDone() {
                Log.e(TAG, "onHindWrongAnswerDone: willingRetryCount=" + willingRetryCount);
                willingRetryCount++;
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT);
            }

            @Override
            public void onHindNoVoiceDone() {
                Log.e(TAG, "onHindNoVoiceDone: willingRetryCount= " + willingRetryCount);
                willingRetryCount++;
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT);
            }

            // Finishing the question prompt or the waiting hint returns to listening without
            // counting a retry.
            @Override
            public void onSpeechDone() {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT);
            }

            // Speech cut short is handled the same way as losing the face.
            @Override
            public void onSpeechInterrupt() {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_LOST_FACE);
            }

            @Override
            public void onHintWaitingAgreementDone() {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT);
            }

            // Highlighted speech ranges are posted to the main thread for display.
            @Override
            public void onRangeStart(final Spannable speech) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUpdateSpeech(speech);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, e);
            }

            @Override
            public void onHandleBuffer(byte[] buffer) {
            }
        });

        // Each mic buffer is handed to the worker thread. There it always goes into the VideoBox
        // recording, but it is fed to the recognizer only while the machine is in
        // WaitingForAgreementState, so audio during prompts or hints does not reach it.
        micRecorder.setCallback(new IMicRecorderCallback() {
            @Override
            public void onHandleBuffer(final byte[] data) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        videoBox.feedMicBuffer(data);
                        WillingVerificationStateMachine.State state = stateMachine.getState(false);
                        if (state instanceof WaitingForAgreementState) {
                            willingRecognizer.feedMicBuffer(data);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, e);
            }
        });
        // Attached only when a recognizer exists; the null case ends in the error message below.
        if (willingRecognizer != null) {
            willingRecognizer.setCallback(new IWillingRecognizerCakkback() {
                @Override
                public void onSuccess(String text) {
                    // The state message goes out before the host hears the result, and the host
                    // callback runs on whatever thread the recognizer calls back on, not the main
                    // looper.
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_QUESTION_PASS);
                    WillingVerificationController.this.callback.onSuccessAnswer(willingRetryCount,
                        text);
                }

                @Override
                public void onNoVoice() {
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_QUESTION_TIMEOUT);
                    WillingVerificationController.this.callback.onNoVoice(willingRetryCount);
                }

                @Override
                public void onWrongAnswer(String text) {
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_QUESTION_FAIL);
                    WillingVerificationController.this.callback.onWrongAnswer(willingRetryCount,
                        text);
                }

                // Unlike the answer callbacks, readiness is posted to the main thread.
                @Override
                public void onReadyForSpeech() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WillingVerificationController.this.callback.onReadyForWillingRecognizer();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, e);
                }
            });
        }
        playbackRecorder.setCallback(new IPlaybackRecordCallback() {
            @Override
            public void onHandleBuffer(byte[] buffer) {
                videoBox.feedPlaybackBuffer(buffer);
            }

            @Override
            public void onError(Exception e) {
                stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, e);
            }
        });

        // Registers for onStateUpdate and onStateError; _release unregisters it.
        stateMachine.addCallback(this);

        // Sent after registration so the host learns of the missing recognizer through
        // onStateError.
        if (willingRecognizer == null) {
            stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, new Exception(
                "no WillingRecognizer available"));
        }

    }

    /**
     * Stores the preview size and rotation in VideoBox before MESSAGE_INIT, because VideoBox.init
     * runs when the machine reports InitializedState; clearing isStarted lets canInit become true
     * again.
     */
    public void init(int previewWidth, int previewHeight, int rotation) {
        isStarted = false;
        videoBox.setCameraPreviewSize(previewWidth, previewHeight);
        videoBox.setCameraRotation(rotation);
        stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_INIT);
    }

    /**
     * Runs on the worker thread; below Android 10 (API 29) it sends an error instead, so
     * playbackInited stays false and canInit never returns true.
     */
    public void initPlayback(final Context context, final int resultCode, final Intent data) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    playbackRecorder.init(context, resultCode, data);
                    playbackInited = true;
                } else {
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, new Exception("system version low, api is " + Build.VERSION.SDK_INT));
                }
            }
        });
    }

    /**
     * True once playback capture is ready and startRecord has not been called since the last init.
     */
    public boolean canInit() {
        return playbackInited && !isStarted;
    }

    /**
     * Marks the session started so canInit returns false, then asks the machine to begin.
     */
    public void startRecord() {
        isStarted = true;
        stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_START);
    }

    /**
     * STOP is sent only while the machine is in a RunningState; calls outside a running session
     * send nothing.
     */
    public void stopRecord() {
        if (isRunning()) {
            stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_STOP);
        }
    }

    /**
     * Always ends with MESSAGE_FINALIZE, with STOP sent first while running; the playback recorder
     * is also released directly on the calling thread.
     */
    public void release() {
        if (isRunning()) {
            stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_STOP);
            stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_FINALIZE);
        } else {
            stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_FINALIZE);
        }
        playbackRecorder.release();
    }

    /**
     * Drives the parts for each state the machine enters. Lifecycle calls on willingRecognizer
     * (init, reset, recognizeAgreement, stop, release) are posted to the main looper, while the
     * other parts are driven on the calling thread.
     */
    @Override
    public void onStateUpdate(final WillingVerificationStateMachine.State state) {
        if (state instanceof InitializedState) {
            videoBox.init(context, workerHandler);
            ttsPlayer.init(context, nlsToken);
            micRecorder.init(context);
            // The recognizer is initialized on the main thread with the confirmation text
            // resource, just before the host gets onInited.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    willingRecognizer.init(context, R2.string.zface_willing_confirm_txt());
                    callback.onInited();
                }
            });
        } else if (state instanceof CheckingFaceState) {
            // Every entry to face checking restarts the count, so after a lost face a count of 1
            // can be reached again and the one-time websocket switch is armed again.
            willingRetryCount = 0;
            // The state read here is treated as the one being left: InitializedState starts
            // everything fresh, StopState resets and restarts everything, and any other state
            // means the face was lost mid-session.
            WillingVerificationStateMachine.State prevState = stateMachine.getState(false);
            if (prevState instanceof InitializedState) {
                videoBox.start();
                micRecorder.startMic();
                playbackRecorder.start();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCheckFace();
                    }
                });

            } else if (prevState instanceof StopState) {
                // Restarting after a stop resets the prompt player and video, restarts all three
                // capture sources and resets the recognizer.
                ttsPlayer.reset();
                videoBox.reset();
                videoBox.start();
                micRecorder.startMic();
                playbackRecorder.start();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCheckFace();
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        willingRecognizer.reset();
                    }
                });

            } else {
                // After a lost face only the prompt player and video are reset and restarted; mic
                // and playback capture keep running, and the host gets onHandleLostFace instead of
                // onCheckFace.
                ttsPlayer.reset();
                videoBox.reset();
                videoBox.start();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onHandleLostFace();
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        willingRecognizer.reset();
                    }
                });
            }
        } else if (state instanceof AskingQuestionState) {
            // The host is told directly on this thread, unlike onCheckFace.
            ttsPlayer.willingVerificationSpeech();
            callback.onStartSpeech();
        } else if (state instanceof WaitingForAgreementState) {
            callback.hintWaitingAgreement();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The switch needs the same English-or-Chinese locale the constructor requires
                    // for a websocket recognizer, a retry count of exactly 1, and a current
                    // recognizer that is not already the websocket one; in any other case the
                    // current recognizer just listens again.
                    Locale locale = AppUtils.getHummerLocale(context);
                    if (locale != null && ("en".equals(locale.getLanguage())
                                           || "zh".equals(locale.getLanguage()))
                        && willingRetryCount == 1 && !(willingRecognizer instanceof WillingRecognizerWS)) { // on the first retry, switch to the websocket recognizer
                        willingRecognizer.stop();
                        willingRecognizer.release();
                        WillingRecognizerWS recognizerWS = new WillingRecognizerWS();
                        // The new recognizer keeps the old callback so results still reach the
                        // same handlers; it gets the token and prompt text before it replaces the
                        // old one and starts listening.
                        recognizerWS.setCallback(willingRecognizer.callback);
                        recognizerWS.setAccessToken(nlsToken);
                        recognizerWS.init(context, R2.string.zface_willing_confirm_txt());
                        willingRecognizer = recognizerWS;
                        willingRecognizer.recognizeAgreement();

                    } else {
                        willingRecognizer.recognizeAgreement();
                    }
                }
            });

        } else if (state instanceof NoVoiceState) {
            // No voice and a wrong answer each play a hint and release the recorded voice segment;
            // the hint's completion callback then counts the retry and returns to listening.
            ttsPlayer.hintNoVoice();
            willingRecognizer.releaseVoiceSegmentFD();
        } else if (state instanceof VoiceNotMatchState) {
            ttsPlayer.hintAnswerFail();
            willingRecognizer.releaseVoiceSegmentFD();
        } else if (state instanceof SuccessState) {
            // Success and failure both stop recording; the host notification is first posted to
            // the worker thread, so it waits behind work already queued there, and only then moves
            // to the main thread.
            willingRecognizer.releaseVoiceSegmentFD();
            stopRecord();
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onWillingVerificationSuccess();
                        }
                    });
                }
            });
        } else if (state instanceof FailedState) {
            willingRecognizer.releaseVoiceSegmentFD();
            stopRecord();
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onWillingVerificationFailed();
                        }
                    });

                }
            });
        } else if (state instanceof StopState) {
            // Stopping keeps the parts initialized so CheckingFaceState can restart them; only
            // FinalizedState frees them.
            _stop();
        } else if (state instanceof FinalizedState) {
            _release();
        } else if (state instanceof ErrorState) {
            // Parts are stopped only when the error left a running session; errors before start
            // leave them as they are.
            State prevState = stateMachine.getState(false);
            if (prevState instanceof RunningState) {
                _stop();
            }
        }
    }

    /**
     * Passes the exception to the host on the calling thread, without posting to the main looper.
     */
    @Override
    public void onStateError(ErrorState state) {
        callback.onError(state.e);
    }

    /**
     * Stops the four media parts on the calling thread and the recognizer on the main thread; none
     * are released, which lets the StopState path of CheckingFaceState restart them.
     */
    private void _stop() {
        videoBox.stop();
        ttsPlayer.stop();
        micRecorder.stop();
        playbackRecorder.stop();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                willingRecognizer.stop();
            }
        });
    }

    /**
     * Clearing playbackInited means initPlayback must run again before canInit can return true;
     * the state machine is released and this controller unregistered last.
     */
    private void _release() {
        playbackInited = false;
        videoBox.release();
        ttsPlayer.release();
        micRecorder.release();
        playbackRecorder.release();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                willingRecognizer.release();
            }
        });
        stateMachine.release();
        stateMachine.clearCallback(this);
    }

    public boolean isIdle() {
        return stateMachine.getState(true) instanceof IdleState;
    }

    public boolean isInited() {
        return stateMachine.getState(true) instanceof InitializedState;
    }

    public boolean isRunning() {
        return stateMachine.getState(true) instanceof RunningState;
    }

    public boolean isStoped() {
        return stateMachine.getState(true) instanceof StopState;
    }

    /**
     * True for any RunningState past face checking; currentThread goes straight to getState.
     */
    public boolean isInWillingVerifyCationProgress(boolean currentThread) {
        State state = stateMachine.getState(currentThread);
        return state instanceof RunningState && !(state instanceof CheckingFaceState);
    }

    /**
     * Called by the host for a usable face frame; it only sends the face-check pass message, and
     * the machine decides the transition.
     */
    public void onHighQualityFrame() {
        stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_CHECKING_FACE_PASS);
    }

    /**
     * Checked on the worker thread, so a lost face during CheckingFaceState or outside a running
     * session sends nothing; only a face lost after face checking restarts it.
     */
    public void onLostFace() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                WillingVerificationStateMachine.State state = stateMachine.getState(false);
                if (state instanceof RunningState && !(state instanceof CheckingFaceState)) {
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_LOST_FACE);
                }
            }
        });

    }

    /**
     * Frames are queued on the worker thread, the same thread that feeds mic buffers to VideoBox.
     */
    public void feedCameraFrame(final byte[] array) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                videoBox.feedCameraFrame(array);
            }
        });
    }

    /**
     * Only a disconnect during a RunningState becomes an error; at other times it is ignored.
     */
    public void onPlaybackRecordServiceDisconnected() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stateMachine.getState(true) instanceof RunningState) {
                    stateMachine.sendMessage(WillingVerificatiionMessage.MESSAGE_ERROR, new Exception("PlaybackRecordService disconnected on RunningState"));
                }
            }
        });
    }

    /**
     * Returns whatever output bytes VideoBox holds when called.
     */
    public byte[] getVideoFile() {
        return videoBox.getOutputVideoBytes();
    }

    public WillingVerificationStateMachine getStateMachine() {
        return stateMachine;
    }

    /**
     * onInited, onCheckFace, onHandleLostFace, onUpdateSpeech, onReadyForWillingRecognizer and the
     * final success or failure calls are posted to the main looper; onStartSpeech,
     * hintWaitingAgreement, onSuccessAnswer, onWrongAnswer, onNoVoice and onError are called on
     * whatever thread triggers them.
     */
    public interface IWillingVerificationCallback {
        void onInited();

        void onStartSpeech();

        void onSuccessAnswer(int retryCount, String recognizedText);

        void onWrongAnswer(int retryCount, String recognizedText);

        void hintWaitingAgreement();

        void onNoVoice(int retryCount);

        void onWillingVerificationSuccess();

        void onWillingVerificationFailed();

        void onError(Exception e);

        void onUpdateSpeech(Spannable speech);

        void onCheckFace();

        void onHandleLostFace();

        void onReadyForWillingRecognizer();
    }
}
