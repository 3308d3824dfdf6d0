/*
 * Wraps a speech engine built in init and reports each spoken item through the callback, keyed by
 * utterance id. Each speak method passes its own id, and the listener maps that id back to one
 * callback. The callback must be set before init, because init hands that same reference to the
 * engine and to the listener. After release the engine is null, so init must run again before
 * anything is spoken.
 */
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;
import android.graphics.Color;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.alipay.drabelio.videoverify.aliasr.TTSRESTFUL;
import com.alipay.zoloz.toyger.R2;
import com.alipay.zoloz.utils.AppUtils;

import java.util.Locale;

/**
 * Speaks the willing question and the hints, and says when each is done. While the question is
 * spoken, the part already said is coloured (onRangeStart).
 */
public class TTSPlayer {
    /**
     * Utterance ids; onDone routes on these, so a new kind of hint needs its own id and its own
     * branch there.
     */
    private static final String UTT_SPEECH = "speech";
    private static final String UTT_NO_VOICE = "noVoice";
    private static final String UTT_WRONG_ANSWER = "wrongAnswer";

    public static class TTSException extends Exception {
        public TTSException(String message) {
            super(message);
        }
    }

    /**
     * A speech engine.
     */
    public interface ITTS {
        int setLanguage(Locale locale);

        void setPitch(float pitch);

        void setSpeechRate(float speechRate);

        void setOnUtteranceProgressListener(UtteranceProgressListener listener);

        void speek(String text, String uttid);

        boolean isSpeaking();

        void stop();

        void shutdown();
    }

    public interface ITTSPlayerCakkback {
        void onHindWrongAnswerDone();

        void onHindNoVoiceDone();

        void onSpeechDone();

        void onSpeechInterrupt();

        void onHintWaitingAgreementDone();

        void onRangeStart(Spannable speech);

        void onError(Exception e);

        void onHandleBuffer(byte[] buffer);
    }

    private ITTSPlayerCakkback callback;
    private ITTS tts;
    private String speech;

    public void setCallback(ITTSPlayerCakkback callback) {
        this.callback = callback;
    }

    public void init(Context context, String token) {
        TTSRESTFUL restful = new TTSRESTFUL(context);
        restful.setAccessToken(token);
        // The engine gets the callback as it is at this moment; a later setCallback does not reach
        // it.
        restful.setCallback(callback);
        tts = restful;
        Locale locale = AppUtils.getHummerLocale(context);
        // A negative result means the locale cannot be spoken. Init then stops early, and no
        // progress listener is set, so no done, stop or range events follow.
        if (tts.setLanguage(locale) < 0) {
            callback.onError(new TTSException("language not supported: " + locale));
            return;
        }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onRangeStart(String utteranceId, int start, int end, int frame) {
                // Only the question is highlighted, and only while speech is set. Reset clears it,
                // so late range events after a stop are ignored.
                if (UTT_SPEECH.equals(utteranceId) && speech != null) {
                    SpannableString spoken = new SpannableString(speech);
                    // Colours everything from the start to the end of the word being spoken,
                    // capped at the text length so a bad end index cannot throw.
                    spoken.setSpan(new ForegroundColorSpan(Color.BLUE), 0, Math.min(end, speech.length()),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    callback.onRangeStart(spoken);
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if (UTT_SPEECH.equals(utteranceId)) {
                    callback.onSpeechDone();
                } else if (UTT_NO_VOICE.equals(utteranceId)) {
                    callback.onHindNoVoiceDone();
                } else if (UTT_WRONG_ANSWER.equals(utteranceId)) {
                    callback.onHindWrongAnswerDone();
                } else {
                    // Every id other than the three known ones ends up here.
                    callback.onHintWaitingAgreementDone();
                }
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                // Stops that were not interruptions, and stops of the hints, report nothing.
                if (UTT_SPEECH.equals(utteranceId) && interrupted) {
                    callback.onSpeechInterrupt();
                }
            }

            @Override
            public void onError(String utteranceId) {
                callback.onError(new TTSException("speech failed: " + utteranceId));
            }
        });
    }

    public void willingVerificationSpeech() {
        // Kept so onRangeStart can rebuild the highlighted text from it.
        speech = R2.string.zface_willing_prompt();
        tts.speek(speech, UTT_SPEECH);
    }

    public void hintNoVoice() {
        tts.speek(R2.string.zface_willing_no_voice(), UTT_NO_VOICE);
    }

    public void hintAnswerFail() {
        tts.speek(R2.string.zface_willing_answer_not_match(), UTT_WRONG_ANSWER);
    }

    /**
     * Stops what is being said without reporting it as interrupted.
     */
    public void reset() {
        speech = null;
        if (tts != null) {
            tts.stop();
        }
    }

    public void stop() {
        reset();
    }

    public void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
