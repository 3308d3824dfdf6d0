/*
 * Mixes two streams of little-endian 16-bit samples for VideoBox: feedPlaybackBuffer appends
 * played audio to a pending buffer, and each feedMicBuffer call takes up to as many pending bytes
 * as the mic buffer holds and adds the two sample by sample. The two feed methods may run on
 * different threads. The pending buffer is the only state they share, and every access to it holds
 * its lock.
 */
package com.alipay.zoloz.videoverify.videobox;

import java.io.ByteArrayOutputStream;

/**
 * Mixes the microphone with what the device plays (both PCM 16 bit mono at the same rate) into
 * the one audio track of the video. The microphone is the clock: each mic buffer is mixed with as
 * much played audio as is waiting, silence for the rest. Played audio waits at most one second;
 * older audio is dropped. Mixed chunks fit the encoder's input size.
 */
public class AudioMerger {
    /**
     * Counted in bytes, not samples: at two bytes per mono sample this is one second, e.g. 32000
     * bytes at 16000 Hz.
     */
    private static final int MAX_PENDING_PLAYBACK = VideoBox.audioSampleRateInHz * 2;

    private final VideoBox videoBox;
    private final ByteArrayOutputStream pendingPlayback = new ByteArrayOutputStream();

    public AudioMerger(VideoBox videoBox) {
        this.videoBox = videoBox;
    }

    public void feedPlaybackBuffer(byte[] input) {
        synchronized (pendingPlayback) {
            pendingPlayback.write(input, 0, input.length);
            if (pendingPlayback.size() > MAX_PENDING_PLAYBACK) {
                byte[] all = pendingPlayback.toByteArray();
                // Drops the oldest bytes, rounded up to an even count so the kept bytes still
                // start on a sample boundary; with a limit of 32000 and 32006 pending, 6 bytes go
                // and 32000 stay.
                int drop = (all.length - MAX_PENDING_PLAYBACK + 1) & ~1;
                pendingPlayback.reset();
                pendingPlayback.write(all, drop, all.length - drop);
            }
        }
    }

    public void feedMicBuffer(byte[] input) {
        byte[] playback = takePlayback(input.length);
        byte[] mixed = new byte[input.length & ~1];
        for (int i = 0; i + 1 < input.length; i += 2) {
            int mic = (short) ((input[i] & 0xff) | (input[i + 1] << 8));
            // Once the taken playback runs out, or when nothing was pending and it is empty, the
            // mic sample is mixed with silence.
            int played = i + 1 < playback.length ? (short) ((playback[i] & 0xff) | (playback[i + 1] << 8)) : 0;
            // Clips instead of wrapping: 30000 + 10000 gives 32767, not a negative sample.
            int sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mic + played));
            mixed[i] = (byte) sum;
            mixed[i + 1] = (byte) (sum >> 8);
        }
        // Splits the mixed buffer into pieces the encoder accepts; 4096 bytes with a limit of 1024
        // give four chunks, and any remainder goes out as a shorter last chunk.
        for (int off = 0; off < mixed.length; off += VideoBox.audioMaxInputSize) {
            int len = Math.min(VideoBox.audioMaxInputSize, mixed.length - off);
            byte[] chunk = new byte[len];
            System.arraycopy(mixed, off, chunk, 0, len);
            videoBox.feedMergedBuffer(chunk);
        }
    }

    private byte[] takePlayback(int length) {
        synchronized (pendingPlayback) {
            byte[] all = pendingPlayback.toByteArray();
            // Rounded down to even so a half sample never leaves the buffer; the bytes not taken
            // stay at the front for the next mic buffer.
            int take = Math.min(length, all.length) & ~1;
            byte[] taken = new byte[take];
            System.arraycopy(all, 0, taken, 0, take);
            pendingPlayback.reset();
            pendingPlayback.write(all, take, all.length - take);
            return taken;
        }
    }
}
