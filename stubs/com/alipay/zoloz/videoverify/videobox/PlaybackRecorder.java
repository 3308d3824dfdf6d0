// Stand-in for capturing the device's playback: what the device's speaker plays (played) comes back 100 ms at a time in real time, silence between.
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;

public class PlaybackRecorder extends RealTimeAudio {
    private static final LinkedBlockingQueue<byte[]> PLAYED = new LinkedBlockingQueue<>();

    public interface IPlaybackRecordCallback {
        void onHandleBuffer(byte[] buffer);

        void onError(Exception e);
    }

    private IPlaybackRecordCallback callback;

    public PlaybackRecorder() {
        super(PLAYED, "playback-capture");
    }

    /** The device's speaker: PCM (16 kHz mono 16 bit) played now. */
    public static void played(byte[] pcm) {
        queue(PLAYED, pcm);
    }

    public void setCallback(IPlaybackRecordCallback callback) {
        this.callback = callback;
    }

    public void init(Context context, int resultCode, Intent data) {
        PLAYED.clear();
    }

    public void start() {
        startCapture();
    }

    @Override
    void handle(byte[] chunk) {
        callback.onHandleBuffer(chunk);
    }
}
