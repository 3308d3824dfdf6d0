/*
 * Turns text into speech by requesting raw 16 kHz PCM from an HTTP text-to-speech endpoint and
 * playing it through one streaming AudioTrack. A new utterance is downloaded on the rest thread.
 * Each filled buffer is queued to the audio thread as it arrives, along with range, done and
 * audio-available callbacks, so the listener sees them in queue order. Texts over 300 characters
 * are cut at punctuation into pieces of about 100 characters, each with its own request and its
 * own character range. Finished audio is cached per uttid in ttsMap, so a repeat call replays it
 * without the network.
 */
package com.alipay.drabelio.videoverify.aliasr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.UtteranceProgressListener;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.utils.AppUtils;
import com.alipay.zoloz.videoverify.videobox.TTSPlayer;
import com.alipay.zoloz.videoverify.videobox.VideoBox;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks text via a REST service and plays the returned 16 kHz mono 16-bit PCM through one
 * AudioTrack. Downloads run on mHandler and playback and listener callbacks run on audioHandler, so
 * they reach the listener in the order they were posted. Audio is cached per uttid for replay.
 */
public class TTSRESTFUL implements TTSPlayer.ITTS {

    private final static String TAG = "TTSRESTFUL";
    private String appkey_zh = "YOUR_APPKEY_ZH";
    private String appkey_en = "YOUR_APPKEY_EN";
    private String appkey;
    private String voice_zh = "xiaoyun";
    private String voice_en = "betty";
    private String voice;
    private String accessToken = "";

    /**
     * Set from the app locale in the constructor and by setLanguage. Only the constructor uses it
     * to choose appkey and voice.
     */
    private Locale locale;

    /**
     * mHandlerThread can be started here because field initializers run before the constructor
     * body. The AudioTrack buffer size feeds the download read buffer and the write chunk size.
     */
    public TTSRESTFUL(Context context) {
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        locale = AppUtils.getHummerLocale(context);
        // Any locale whose string begins with "zh" gets the Chinese key and voice; every other
        // locale gets the English pair.
        if (locale.toString().startsWith("zh")) {
            appkey = appkey_zh;
            voice = voice_zh;
        } else {
            appkey = appkey_en;
            voice = voice_en;
        }
        // The smallest buffer the platform accepts for 16 kHz mono 16-bit output; all later
        // chunking is measured in this size.
        audioBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
        audioHandlerThread = new HandlerThread("tts_audio_thread");
        audioHandlerThread.start();
        audioHandler = new Handler(audioHandlerThread.getLooper());
        record("init", locale.toString());
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    String ttsUrl = "https://nls-gateway-ap-southeast-1.aliyuncs.com/stream/v1/tts";
    private TTSPlayer.ITTSPlayerCakkback callback;
    /**
     * Set true before playback starts and cleared by stop, shutdown and doneAudio. writeAudio
     * checks it to stop writing midway.
     */
    private boolean isSpeaking = false;
    /**
     * Maps uttid to its audio pieces in order. A failed short download leaves no entry, so the
     * next speek downloads again.
     */
    private HashMap<String, List<PCMResult>> ttsMap = new HashMap<>();
    /**
     * Keeps the first text given for each uttid; a later call with the same uttid does not replace
     * it.
     */
    private HashMap<String, String> wordMap = new HashMap<>();
    private HandlerThread mHandlerThread = new HandlerThread("tts_rest_thread");
    private Handler mHandler;
    private HandlerThread audioHandlerThread;
    private Handler audioHandler;
    private AudioTrack audioTrack;
    private int audioBufferSize;
    private UtteranceProgressListener utteranceProgressListener;

    /**
     * Pitch is not supported; the request always sends pitch_rate=0.
     */
    @Override
    public void setPitch(float pitch) {
    }

    /**
     * Speech rate is not supported; the request always sends speech_rate=0.
     */
    @Override
    public void setSpeechRate(float speechRate) {
    }

    public void setCallback(TTSPlayer.ITTSPlayerCakkback callback) {
        this.callback = callback;
    }

    @Override
    public int setLanguage(Locale locale) {
        // Always reports 0 and leaves the chosen voice and appkey unchanged.
        this.locale = locale;
        return 0;
    }

    /**
     * Cached audio is queued straight from the caller's thread. Uncached text is downloaded on
     * mHandler, and playback starts as the first buffer arrives.
     */
    @Override
    public void speek(final String text, final String uttid) {
        record("speek", uttid);
        if (!wordMap.containsKey(uttid)) {
            wordMap.put(uttid, text);
        }
        List<PCMResult> results;
        synchronized (ttsMap) {
            results = ttsMap.get(uttid);
        }
        if (results != null) {
            isSpeaking = true;
            audioTrack.play();
            for (PCMResult pcm : results) {
                writeAudio(uttid, pcm.data);
                notifyRangeChanged(uttid, pcm.start, pcm.end);
            }
            // Posted after all writes and range callbacks, so onDone reaches the listener after
            // the audio it follows.
            doneAudio(uttid);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    isSpeaking = true;
                    audioTrack.play();
                    // process fills ttsMap while holding this lock, so a cached-path lookup waits
                    // until the download and caching are done.
                    synchronized (ttsMap) {
                        process(appkey, accessToken, uttid, text);
                        doneAudio(uttid);
                    }
                }
            });
        }
    }

    @Override
    public boolean isSpeaking() {
        return isSpeaking;
    }

    @Override
    public void shutdown() {
        // Drops queued downloads before ending their thread, then stops the track before releasing
        // it. After release the object cannot be used again.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
        isSpeaking = false;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
            audioTrack.flush();
        }
        audioHandler.removeCallbacksAndMessages(null);
        audioHandlerThread.quitSafely();
        audioTrack.release();
    }

    @Override
    public void setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        this.utteranceProgressListener = listener;
    }

    @Override
    public void stop() {
        // Clears queued writes first; setting isSpeaking false then ends a write loop that is
        // already running after its current chunk.
        audioHandler.removeCallbacksAndMessages(null);
        isSpeaking = false;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
            audioTrack.flush();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One downloaded piece of audio. start and end are character offsets of its text within the
     * whole utterance.
     */
    private class PCMResult {
        byte[] data;
        int start;
        int end;
    }

    /**
     * Under 301 characters the whole text is one piece with the range 0 to text.length().
     */
    public void process(String appkey, String token, String uttid, String text) {
        if (text.length() > 300) {
            processLongText(appkey, token, uttid, text);
            return;
        }
        byte[] audio = download(appkey, token, uttid, text);
        // A failed download is not cached, so the same uttid is downloaded again next time.
        if (audio == null) {
            return;
        }
        List<PCMResult> results = new ArrayList<>();
        PCMResult pcm = new PCMResult();
        pcm.data = audio;
        pcm.start = 0;
        pcm.end = text.length();
        // download has already queued the audio, so the range callback arrives after it.
        notifyRangeChanged(uttid, pcm.start, pcm.end);
        results.add(pcm);
        ttsMap.put(uttid, results);
    }

    /**
     * Offsets accumulate across pieces. For pieces of 40 and 55 characters, the ranges are 0–40
     * and 40–95. A null download returns before caching anything, but an exception caches the
     * pieces collected so far.
     */
    public void processLongText(String appkey, String token, String uttid, String text) {
        List<String> list = splitLongText(text, 100);
        List<PCMResult> results = new ArrayList<>();
        int preLength = 0;
        try {
            for (int i = 0; i < list.size(); i++) {
                String piece = list.get(i);
                byte[] audio = download(appkey, token, uttid, piece);
                if (audio == null) {
                    return;
                }
                PCMResult pcm = new PCMResult();
                pcm.data = audio;
                pcm.start = preLength;
                pcm.end = preLength + piece.length();
                notifyRangeChanged(uttid, pcm.start, pcm.end);
                results.add(pcm);
                preLength += piece.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ttsMap.put(uttid, results);
    }

    /**
     * The split keeps each fragment, adds back the mark that followed it and packs pieces up to
     * maxLength. For "abcd,efgh,ij" with maxLength 10: "abcd," has length 5, and 5+4+1=10 is not
     * over 10, so it grows to "abcd,efgh,". Adding "ij" would exceed 10, so the result is
     * ["abcd,efgh,", "ij"].
     */
    public static List<String> splitLongText(String text, int maxLength) {
        String[] fragmentArray = text.split("[、，。；？！,!\\?]");
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < fragmentArray.length; i++) {
            // The +1 counts the punctuation mark added back below. A fragment longer than maxLength is
            // still kept whole in its own piece.
            if (sb.length() > 0 && (sb.length() + fragmentArray[i].length() + 1) > maxLength) {
                list.add(sb.toString());
                sb.delete(0, sb.length());
            }
            sb.append(fragmentArray[i]);
            // pos follows the original text, so charAt(pos) is the mark that ended this fragment.
            // Empty fragments from two marks in a row still advance past one mark each.
            pos += fragmentArray[i].length();
            // keep the punctuation mark that the split removed
            if (pos < text.length()) {
                sb.append(text.charAt(pos));
                pos++;
            }
        }
        if (sb.length() > 0) {
            list.add(sb.toString());
        }
        return list;
    }

    /**
     * Returns the full PCM bytes, or null after any failure. By then the failure has been logged
     * and reported to callback.onError. Buffers already queued before a failure still play.
     */
    private byte[] download(String appkey, String token, String uttid, String text) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream out = null;
        String sampleRate = "16000";
        String format = "pcm";
        URL url = null;
        record("download", uttid);
        try {
            url = new URL(ttsUrl
                    + "?" + "appkey=" + appkey
                    + "&token=" + token
                    + "&voice=" + voice
                    + "&volume=100&speech_rate=0&pitch_rate=0" + "&text=" + URLEncoder.encode(text, "UTF-8")
                    + "&format=" + format + "&sample_rate=" + sampleRate);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // A non-200 status, or a Content-Type other than audio/mpeg, is treated as a failure
            // even though the body is requested as pcm.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + code);
            }
            String contentType = urlConnection.getHeaderField("Content-Type");
            if (!"audio/mpeg".equals(contentType)) {
                throw new Exception("download failed");
            }
            in = new BufferedInputStream(urlConnection.getInputStream());
            out = new ByteArrayOutputStream();
            int length = 0;
            int nRead = 0;
            // Each read asks only for the space left, so length never exceeds audioBufferSize. The
            // >= check below can only be met exactly.
            byte[] buffer = new byte[audioBufferSize];
            // stream each filled buffer to the player while collecting the whole audio
            while (true) {
                nRead = 0;
                while (nRead != -1) {
                    // Reads append at offset length. For a 4096 buffer, a read of 3000 is followed
                    // by a request for at most 1096.
                    nRead = in.read(buffer, length, audioBufferSize - length);
                    if (nRead != -1) {
                        length += nRead;
                        if (length >= audioBufferSize) {
                            writeAudio(uttid, Arrays.copyOfRange(buffer, 0, audioBufferSize));
                            out.write(buffer, 0, audioBufferSize);
                            length = 0;
                            // Leaves the inner loop with length reset to 0, so the outer loop
                            // starts filling a fresh buffer.
                            break;
                        }
                    } else {
                        if (length > 0) {
                            writeAudio(uttid, Arrays.copyOfRange(buffer, 0, length));
                            out.write(buffer, 0, length);
                        }
                        // At end of stream the partly filled tail is queued and kept before all
                        // collected bytes are returned.
                        return out.toByteArray();
                    }
                }
            }
        } catch (Exception e) {
            Map<String, String> map = new HashMap<>();
            map.put("action", "download failed");
            if (url != null) {
                String urlText = url.toString();
                if (token != null && !token.isEmpty()) {
                    // The logged URL has the token replaced with *** so the event record does not
                    // carry it.
                    urlText = urlText.replace(token, "***");
                }
                map.put("url", urlText);
            }
            map.put("message", e.toString());
            VideoBox.record("TTS_REST", map);
            callback.onError(e);
        } finally {
            // Runs on every path, including the early return at end of stream. A close failure is
            // only logged.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                BioLog.w(TAG, e);
            }
        }
        return null;
    }

    private void doneAudio(final String uttid) {
        audioHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the writes posted before it, because the audio thread handles posts
                // in order.
                isSpeaking = false;
                utteranceProgressListener.onDone(uttid);
            }
        });
    }

    private void notifyRangeChanged(final String uttid, final int start, final int end) {
        audioHandler.post(new Runnable() {
            @Override
            public void run() {
                // onRangeStart exists only from API 26; on older systems range updates are
                // silently skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    utteranceProgressListener.onRangeStart(uttid, start, end, 0);
                }
            }
        });
    }

    /**
     * Each posted block is written in chunks of at most audioBufferSize. The listener gets a copy
     * of each chunk right after it is written.
     */
    private void writeAudio(final String uttid, final byte[] data) {
        audioHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int written = 0;
                    // Checked before each chunk, so stop takes effect within one chunk even while
                    // a large cached block is playing.
                    while (written < data.length && isSpeaking) {
                        int len = Math.min(data.length - written, audioBufferSize);
                        audioTrack.write(data, written, len);
                        utteranceProgressListener.onAudioAvailable(uttid, Arrays.copyOfRange(data, written, written + len));
                        written += len;
                    }
                } catch (Exception e) {
                    BioLog.w(TAG, e);
                }
            }
        });
    }

    /**
     * Sends a TTS_REST event with the action and its detail, such as the uttid or the locale
     * string.
     */
    private void record(String action, String text) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("result", text);
        VideoBox.record("TTS_REST", map);
    }

}
