/*
 * Listens through the Android SpeechRecognizer for one spoken keyword and reports the outcome to
 * the callback as success, wrong answer, no voice or error. init must succeed first: it checks the
 * microphone permission, creates the main and writer handlers, and installs the recognition
 * listener. recognizeAgreement then starts a session, raises isRecognizing, and schedules an
 * overall timeout and a no-voice watchdog on the main handler. Listener callbacks check and clear
 * isRecognizing, so recognizer events that arrive after an outcome, stop or reset are dropped. On
 * API 33 and above the recognizer reads audio from a pipe, and feedMicBuffer feeds that pipe from
 * the caller's PCM through a writer thread.
 */
package com.alipay.zoloz.videoverify.videobox;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.utils.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 意愿认证语音识别器
 */
public class WillingRecognizer {
    private static final String TAG = "WillingRecognizer";
    /**
     * Milliseconds before timeoutRunnable ends a session, whether or not speech has started.
     */
    protected static final int TIMEOUT = 10000;
    /**
     * Milliseconds allowed for speech to begin; onBeginningOfSpeech removes noVoiceRunnable, so it
     * fires only when nothing is heard in that window.
     */
    protected static final int NO_VOICE = 3000;

    /**
     * Set after startListening and cleared by the first outcome, a watchdog, stop, reset or
     * release.
     */
    protected boolean isRecognizing = false;
    protected Context context;
    protected String keyword;
    protected Locale locale;
    protected SpeechRecognizer speechRecognizer;
    private Handler mainHandler;


    protected Handler writerHandler;
    protected HandlerThread writerThread;

    /**
     * Hands PCM chunks from the feedMicBuffer caller to the writer thread, which copies them into
     * the pipe.
     */
    protected LinkedBlockingQueue<byte[]> tmpAudioQueue = new LinkedBlockingQueue<>();

    /**
     * Overall deadline: cancels the recognizer and reports the expired session as no voice.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            isRecognizing = false;
            if (speechRecognizer != null) {
                speechRecognizer.cancel();
            }

            callback.onNoVoice();
        }
    };

    private Runnable noVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            isRecognizing = false;
            // Also removes the overall deadline, so this watchdog and timeoutRunnable do not both
            // report the same session.
            mainHandler.removeCallbacks(timeoutRunnable);
            if (speechRecognizer != null) {
                speechRecognizer.cancel();
            }

            callback.onNoVoice();
        }
    };


    /**
     * 意愿录制
     */
    public interface IWillingRecognizerCakkback {
        void onReadyForSpeech();

        void onNoVoice();

        void onError(Exception exception);

        void onSuccess(String text);

        void onWrongAnswer(String text);
    }

    public IWillingRecognizerCakkback callback;

    public void setCallback(IWillingRecognizerCakkback callback) {
        this.callback = callback;
    }

    /**
     * The callback must be set before this call, because failures are reported through it. If the
     * permission check fails, it returns before any field is assigned. An existing recognizer is
     * reused across repeated init calls, but a new writer thread is started each time.
     */
    public void init(Context context, final String keyword) {


        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(new Exception("init: permission not granted"));
            return;
        }

        this.context = context;
        this.keyword = keyword;
        this.mainHandler = new Handler(Looper.getMainLooper());
        if (this.writerThread != null) {
            // Stops the previous writer thread so repeated init calls do not leave it running.
            this.writerThread.quitSafely();
        }
        this.writerThread = new HandlerThread("writerThread");
        this.writerThread.start();
        writerHandler = new Handler(writerThread.getLooper());
        this.locale = AppUtils.getHummerLocale(context);

        if (speechRecognizer == null && SpeechRecognizer.isRecognitionAvailable(context)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }

        if (speechRecognizer == null) {
            callback.onError(new Exception("no available speechRecognizer found"));
            return;
        }


        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                callback.onReadyForSpeech();
            }

            @Override
            public void onBeginningOfSpeech() {
                // Speech has started, so only the no-voice watchdog is cancelled; the 10000 ms
                // deadline still applies.
                mainHandler.removeCallbacks(noVoiceRunnable);
                record("onBeginningOfSpeech", null);
            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                record("onEndOfSpeech", null);
            }

            @Override
            public void onError(int error) {
                record("onError", null);
                // Only ERROR_NO_MATCH and ERROR_SPEECH_TIMEOUT (reported as no voice) and
                // ERROR_LANGUAGE_NOT_SUPPORTED (reported as an error) reach the callback. Other
                // codes end the session with no callback and leave pending runnables posted.
                if (!isRecognizing) {
                    return;
                } else {
                    isRecognizing = false;
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        mainHandler.removeCallbacksAndMessages(null);
                        callback.onNoVoice();
                    } else if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
                        mainHandler.removeCallbacksAndMessages(null);
                        callback.onError(new Exception("ERROR_LANGUAGE_NOT_SUPPORTED"));
                    }
                }
            }

            @Override
            public void onResults(final Bundle results) {
                // Runs on the main looper, the same thread that runs timeoutRunnable and
                // noVoiceRunnable, so they all read and write isRecognizing from one thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears both watchdogs before the flag check, so they are gone even when
                        // this result is ignored.
                        mainHandler.removeCallbacksAndMessages(null);
                        if (!isRecognizing) {
                            return;
                        } else {
                            isRecognizing = false;
                            ArrayList<String> text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                            if (text == null || text.isEmpty()) {
                                callback.onNoVoice();
                            } else {
                                record("onResults", JSON.toJSONString(text));
                                for (String t : text) {
                                    if (t.equalsIgnoreCase(keyword)) {
                                        callback.onSuccess(t);
                                        return;
                                    }
                                }
                                callback.onWrongAnswer(text.get(0));
                            }
                        }
                    }
                });
            }

            @Override
            public void onPartialResults(final Bundle results) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Empty partials return before the handler is cleared, so both watchdogs
                        // keep running. The first non-empty partial decides the session just as a
                        // final result would.
                        ArrayList<String> text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (text == null || text.isEmpty()) {
                            return;
                        }
                        record("onPartialResults", JSON.toJSONString(text));
                        mainHandler.removeCallbacksAndMessages(null);
                        if (!isRecognizing) {
                            return;
                        } else {
                            isRecognizing = false;
                            boolean matched = false;
                            for (String s : text) {
                                if (s.equalsIgnoreCase(keyword)) {
                                    callback.onSuccess(s);
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched) {
                                callback.onWrongAnswer(text.get(0));
                            }
                            // Stops listening once a partial has decided the outcome; a later
                            // onResults would find isRecognizing false and return.
                            speechRecognizer.cancel();
                        }
                    }
                });
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }

            @Override
            public void onLanguageDetection(Bundle results) {
            }
        });

    }

    /**
     * Requires a successful init, because it uses speechRecognizer, locale and mainHandler. On API
     * 33 and above the recognizer reads mono 16-bit PCM at VideoBox.audioSampleRateInHz from the
     * pipe. The buffers given to feedMicBuffer must use that format.
     */
    public void recognizeAgreement() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppUtils.getIETFLanguageTag(locale));
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, keyword);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Replaces any previous pipe and drops audio queued before this session.
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, createVoiceSegmentFD());
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, VideoBox.audioSampleRateInHz);
        }
        speechRecognizer.startListening(intent);
        // Set only after startListening has been called, then both watchdogs are restarted so a
        // second call does not leave the first session's timers running.
        isRecognizing = true;
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT);
        mainHandler.removeCallbacks(noVoiceRunnable);
        mainHandler.postDelayed(noVoiceRunnable, NO_VOICE);

        record("recognizeAgreement", "WillingRecognizer");
    }

    /**
     * Cancels without destroying the recognizer, so recognizeAgreement can start another session.
     */
    public void stop() {
        isRecognizing = false;
        mainHandler.removeCallbacksAndMessages(null);
        speechRecognizer.cancel();

    }

    /**
     * After this, init must run again: it sees a null recognizer and creates a new one, along with
     * a new writer thread.
     */
    public void release() {
        isRecognizing = false;
        mainHandler.removeCallbacksAndMessages(null);
        speechRecognizer.destroy();
        speechRecognizer = null;
        writerThread.quitSafely();
    }

    /**
     * Has the same effect as stop.
     */
    public void reset() {
        isRecognizing = false;
        mainHandler.removeCallbacksAndMessages(null);
        speechRecognizer.cancel();
    }

    /**
     * Every buffer is queued, but the writer drains the queue only while a pipe stream exists.
     * Queued chunks stay until the next createVoiceSegmentFD clears them. One writer thread
     * consumes the queue, so take() after a size check does not block.
     */
    public void feedMicBuffer(final byte[] buffer) {
        tmpAudioQueue.offer(buffer);

        writerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fileOutputStream != null) {
                    while (tmpAudioQueue.size() > 0) {
                        try {
                            byte[] tmpData = tmpAudioQueue.take();
                            // Uses the same lock that createVoiceSegmentFD holds while assigning
                            // the stream, and re-checks the stream under it. An IOException is
                            // logged per chunk, and draining continues.
                            synchronized (writerHandler) {
                                if (fileOutputStream != null) {
                                    fileOutputStream.write(tmpData);
                                }
                            }
                        } catch (IOException e) {
                            BioLog.e(TAG, e);
                        } catch (InterruptedException e) {
                            BioLog.e(TAG, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * pipes[0] is the read end given to the recognizer; pipes[1] is the write end wrapped by
     * fileOutputStream.
     */
    ParcelFileDescriptor[] pipes;
    FileOutputStream fileOutputStream;

    /**
     * Returns the read end of a new pipe, or null if the pipe cannot be created. In that case
     * recognizeAgreement passes null as the audio source.
     */
    public synchronized ParcelFileDescriptor createVoiceSegmentFD() {
        releaseVoiceSegmentFD();
        tmpAudioQueue.clear();

        try {
            pipes = ParcelFileDescriptor.createPipe();
            synchronized (writerHandler) {
                fileOutputStream = new FileOutputStream(pipes[1].getFileDescriptor());
            }
            return pipes[0];
        } catch (IOException e) {
            BioLog.e(TAG, e);
        }

        return null;
    }


    public synchronized void releaseVoiceSegmentFD() {
        try {
            if (pipes != null) {
                pipes[0].close();
                pipes[1].close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            BioLog.e(TAG, e);
        } finally {
            // Cleared in finally, so the fields are reset even when a close throws.
            pipes = null;
            fileOutputStream = null;
        }
    }

    /**
     * result may be null, as in the listener's start, end and error events.
     */
    protected void record(String action, String result) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("result", result);

        VideoBox.record("speechRecognizerResult", map);
    }

    public static boolean localSpeechRecognizerAvailable(Context context) {
        // Requires API 33 as well, the same level at which recognizeAgreement switches to pipe-fed
        // audio.
        return SpeechRecognizer.isRecognitionAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }


}
