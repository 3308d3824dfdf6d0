// Stand-in for capturing the device's playback: what the device plays (the speech stand-in's audio files) comes back 100 ms at a time in real time, silence between.
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;

import tonespeech.ToneSpeech;

public class PlaybackRecorder {
    private static final int CHUNK = ToneSpeech.SAMPLE_RATE / 10 * 2;
    private static final LinkedBlockingQueue<byte[]> PLAYED = new LinkedBlockingQueue<>();

    public interface IPlaybackRecordCallback {
        void onHandleBuffer(byte[] buffer);

        void onError(Exception e);
    }

    private IPlaybackRecordCallback callback;
    private volatile Thread thread;

    /** The device's speaker: audio played now. */
    static void played(byte[] pcm) {
        PLAYED.offer(pcm);
    }

    public void setCallback(IPlaybackRecordCallback callback) {
        this.callback = callback;
    }

    public void init(Context context, int resultCode, Intent data) {
        PLAYED.clear();
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (thread == Thread.currentThread()) {
                    byte[] chunk = PLAYED.poll();
                    callback.onHandleBuffer(chunk != null ? chunk : new byte[CHUNK]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "playback-capture");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
        }
    }

    public void release() {
        stop();
    }
}
