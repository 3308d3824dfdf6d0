// Stand-in for the microphone: 100 ms of PCM (16 kHz mono 16 bit) at a time in real time, silence unless an audio file the run gives is being "said" (say).
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import tonespeech.ToneSpeech;

public class MicRecorder extends RealTimeAudio {
    private static final LinkedBlockingQueue<byte[]> SPOKEN = new LinkedBlockingQueue<>();

    public interface IMicRecorderCallback {
        void onHandleBuffer(byte[] data);

        void onError(Exception e);
    }

    private IMicRecorderCallback callback;

    public MicRecorder() {
        super(SPOKEN, "mic");
    }

    /** The user says the audio of this file (WAV or raw PCM) into the microphone, from now on. */
    public static void say(File audio) throws IOException {
        queue(SPOKEN, ToneSpeech.readAudio(audio));
    }

    public void setCallback(IMicRecorderCallback callback) {
        this.callback = callback;
    }

    public void init(Context context) {
    }

    public void startMic() {
        startCapture();
    }

    @Override
    void handle(byte[] chunk) {
        callback.onHandleBuffer(chunk);
    }
}
