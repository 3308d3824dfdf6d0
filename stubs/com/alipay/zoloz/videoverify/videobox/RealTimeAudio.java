// Shared part of the microphone and playback-capture stand-ins: the PCM queued for a source comes back 100 ms at a time in real time, silence between.
package com.alipay.zoloz.videoverify.videobox;

import java.util.concurrent.LinkedBlockingQueue;

import tonespeech.ToneSpeech;

abstract class RealTimeAudio {
    private static final int CHUNK = ToneSpeech.SAMPLE_RATE / 10 * 2;

    private final LinkedBlockingQueue<byte[]> queue;
    private final String name;
    private volatile Thread thread;

    RealTimeAudio(LinkedBlockingQueue<byte[]> queue, String name) {
        this.queue = queue;
        this.name = name;
    }

    /** Queues PCM in 100 ms chunks, the last one filled up with silence. */
    static void queue(LinkedBlockingQueue<byte[]> queue, byte[] pcm) {
        for (int off = 0; off < pcm.length; off += CHUNK) {
            byte[] chunk = new byte[CHUNK];
            System.arraycopy(pcm, off, chunk, 0, Math.min(CHUNK, pcm.length - off));
            queue.offer(chunk);
        }
    }

    abstract void handle(byte[] chunk);

    synchronized void startCapture() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (thread == Thread.currentThread()) {
                    byte[] chunk = queue.poll();
                    handle(chunk != null ? chunk : new byte[CHUNK]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, name);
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
