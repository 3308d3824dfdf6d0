// Stand-in for the device's text-to-speech engine: speaks text as tones (tonespeech) into an audio file and plays it through the speaker in real time, reporting progress as the engine does.
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import tonespeech.ToneSpeech;

public class TTSEngine implements TTSPlayer.ITTS {
    private static final int CHUNK = ToneSpeech.SAMPLE_RATE / 10 * 2;

    private final File dir;
    private UtteranceProgressListener listener;
    private volatile Thread speaking;
    private String uttid;

    public TTSEngine(Context context) {
        dir = context.getCacheDir();
    }

    @Override
    public int setLanguage(Locale locale) {
        return 0;
    }

    @Override
    public void setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void speek(final String text, final String uttid) {
        stop();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] pcm;
                try {
                    File file = new File(dir, "tts-" + uttid + ".wav");
                    ToneSpeech.writeWav(file, ToneSpeech.speak(text));
                    pcm = ToneSpeech.readAudio(file);
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    listener.onError(uttid);
                    return;
                }
                listener.onStart(uttid);
                for (int off = 0; off < pcm.length; off += CHUNK) {
                    if (speaking != Thread.currentThread()) {
                        return;
                    }
                    byte[] chunk = new byte[Math.min(CHUNK, pcm.length - off)];
                    System.arraycopy(pcm, off, chunk, 0, chunk.length);
                    PlaybackRecorder.played(chunk);
                    listener.onRangeStart(uttid, 0, ToneSpeech.charsAt(off + chunk.length), 0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                synchronized (TTSEngine.this) {
                    if (speaking != Thread.currentThread()) {
                        return;
                    }
                    speaking = null;
                }
                listener.onDone(uttid);
            }
        }, "tts-" + uttid);
        thread.setDaemon(true);
        this.uttid = uttid;
        speaking = thread;
        thread.start();
    }

    @Override
    public synchronized void stop() {
        Thread running = speaking;
        speaking = null;
        if (running != null) {
            running.interrupt();
            listener.onStop(uttid, true);
        }
    }

    @Override
    public void shutdown() {
        stop();
    }
}
