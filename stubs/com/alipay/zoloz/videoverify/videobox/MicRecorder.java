// Stand-in for the microphone: 100 ms of PCM (16 kHz mono 16 bit) at a time in real time, silence unless an audio file the run gives is being "said" (say).
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import tonespeech.ToneSpeech;

public class MicRecorder {
    private static final int CHUNK = ToneSpeech.SAMPLE_RATE / 10 * 2;
    private static final LinkedBlockingQueue<byte[]> SPOKEN = new LinkedBlockingQueue<>();

    public interface IMicRecorderCallback {
        void onHandleBuffer(byte[] data);

        void onError(Exception e);
    }

    private IMicRecorderCallback callback;
    private volatile Thread thread;

    /** The user says the audio of this file (WAV or raw PCM) into the microphone, from now on. */
    public static void say(File audio) throws IOException {
        byte[] pcm = ToneSpeech.readAudio(audio);
        for (int off = 0; off < pcm.length; off += CHUNK) {
            byte[] chunk = new byte[CHUNK];
            System.arraycopy(pcm, off, chunk, 0, Math.min(CHUNK, pcm.length - off));
            SPOKEN.offer(chunk);
        }
    }

    public void setCallback(IMicRecorderCallback callback) {
        this.callback = callback;
    }

    public void init(Context context) {
    }

    public synchronized void startMic() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (thread == Thread.currentThread()) {
                    byte[] chunk = SPOKEN.poll();
                    callback.onHandleBuffer(chunk != null ? chunk : new byte[CHUNK]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "mic");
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
