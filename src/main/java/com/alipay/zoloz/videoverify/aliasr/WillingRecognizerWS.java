/*
 * Runs one speech attempt per recognizeAgreement call. The socket listener runs on OkHttp's thread
 * and posts everything to the main-thread handler, where timers, server messages and failures end
 * the attempt once through the isRecognizing flag. Meanwhile feedMicBuffer streams audio from the
 * recording side, and stop, reset and release end the attempt without a callback. init must run
 * first, since it creates the handler.
 */
package com.alipay.zoloz.videoverify.aliasr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.utils.AppUtils;
import com.alipay.zoloz.videoverify.videobox.VideoBox;
import com.alipay.zoloz.videoverify.videobox.WillingRecognizer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Willing recognizer on the speech-recognition server: each attempt opens a WebSocket, starts a
 * recognition, streams the microphone to it, and compares the sentence the server heard with the
 * keyword. The same deadlines as the on-device recognizer apply: speech must begin within
 * NO_VOICE, and the attempt ends after TIMEOUT.
 */
public class WillingRecognizerWS extends WillingRecognizer {
    private static final String TAG = "WillingRecognizerWS";
    private static final String NLS_URL = "ws://nls-gateway.example:13100/ws/v1";

    private final OkHttpClient client = new OkHttpClient();
    private String accessToken;
    private Handler handler;
    private WebSocket webSocket;

    /**
     * Kept in a field so SentenceBegin can cancel this timer alone and leave the overall TIMEOUT
     * one running.
     */
    private final Runnable noVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            endWithNoVoice();
        }
    };

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void init(Context context, String keyword) {
        this.context = context;
        this.keyword = keyword;
        // The locale chosen here sets the language sent with StartRecognition.
        this.locale = AppUtils.getHummerLocale(context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void recognizeAgreement() {
        // Closes any socket left from an earlier attempt before opening a new one.
        closeSocket();
        isRecognizing = true;
        Request request = new Request.Builder().url(NLS_URL).header("X-NLS-Token", String.valueOf(accessToken)).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // Posted to the main thread, as every callback call here is, so callback methods
                // always run there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReadyForSpeech();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                JSONObject message = JSONObject.parseObject(text);
                final String name = message.getJSONObject("header").getString("name");
                JSONObject payload = message.getJSONObject("payload");
                // Only the event name and the recognized text are passed on; a message without a
                // payload gives a null result.
                final String result = payload == null ? null : payload.getString("result");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onServerMessage(name, result);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket socket, final Throwable t, Response response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure arriving after the attempt has ended is ignored, so the
                        // callback hears about each attempt once.
                        if (!isRecognizing) {
                            return;
                        }
                        isRecognizing = false;
                        // Clearing every pending runnable cancels both deadlines, so neither can
                        // report silence after the error.
                        handler.removeCallbacksAndMessages(null);
                        record("onError", String.valueOf(t.getMessage()));
                        callback.onError(new Exception("speech recognition failed", t));
                    }
                });
            }
        });
        // Queued before any audio, so the server starts the recognition first.
        JSONObject header = new JSONObject();
        header.put("name", "StartRecognition");
        JSONObject payload = new JSONObject();
        payload.put("format", "pcm");
        payload.put("sample_rate", VideoBox.audioSampleRateInHz);
        payload.put("language", AppUtils.getIETFLanguageTag(locale));
        JSONObject message = new JSONObject();
        message.put("header", header);
        message.put("payload", payload);
        webSocket.send(message.toJSONString());
        // Cancels deadlines left from an earlier attempt before arming the new ones.
        handler.removeCallbacksAndMessages(null);
        // If TIMEOUT passes without RecognitionCompleted, the attempt ends as silence, even when
        // speech had begun.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endWithNoVoice();
            }
        }, TIMEOUT);
        // Cancelled by SentenceBegin; if no sentence begins within NO_VOICE, the attempt ends as
        // silence.
        handler.postDelayed(noVoiceRunnable, NO_VOICE);
        record("recognizeAgreement", TAG);
    }

    private void onServerMessage(String name, String result) {
        if ("SentenceBegin".equals(name)) {
            handler.removeCallbacks(noVoiceRunnable);
            record("onBeginningOfSpeech", null);
        } else if ("RecognitionCompleted".equals(name)) {
            // Both deadlines are cancelled as soon as the server reports completion. The flag
            // check then ignores a completion arriving after a timeout or failure already ended
            // the attempt.
            handler.removeCallbacksAndMessages(null);
            if (!isRecognizing) {
                return;
            }
            isRecognizing = false;
            closeSocket();
            record("onResults", result);
            // An empty sentence counts as silence. Otherwise the whole sentence must equal the
            // keyword ignoring case, so "yes" matches "Yes" but not "yes please".
            if (result == null || result.isEmpty()) {
                callback.onNoVoice();
            } else if (result.equalsIgnoreCase(keyword)) {
                callback.onSuccess(result);
            } else {
                callback.onWrongAnswer(result);
            }
        }
    }

    /**
     * Shared end for both deadlines; the flag check makes a second firing or a later completion do
     * nothing.
     */
    private void endWithNoVoice() {
        handler.removeCallbacksAndMessages(null);
        if (!isRecognizing) {
            return;
        }
        isRecognizing = false;
        closeSocket();
        callback.onNoVoice();
    }

    /**
     * Audio goes to the server only while an attempt runs.
     */
    @Override
    public void feedMicBuffer(byte[] buffer) {
        // Read once into a local, so a closeSocket on another thread, which nulls the field,
        // cannot slip in between the check and the send.
        WebSocket socket = webSocket;
        if (socket != null && isRecognizing) {
            socket.send(ByteString.of(buffer));
        }
    }

    @Override
    public void stop() {
        // Unlike the other ways an attempt ends, no callback is called.
        isRecognizing = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        closeSocket();
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void reset() {
        stop();
    }

    private void closeSocket() {
        WebSocket socket = webSocket;
        // Cleared before closing so feedMicBuffer stops sending to this socket; close code 1000 is
        // the WebSocket normal closure.
        webSocket = null;
        if (socket != null) {
            socket.close(1000, null);
            BioLog.d(TAG, "socket closed");
        }
    }
}
