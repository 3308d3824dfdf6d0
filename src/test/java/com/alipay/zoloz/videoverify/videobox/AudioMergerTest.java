/*
 * Checks that AudioMerger adds waiting playback samples to microphone samples and clips the sums
 * to the 16-bit range. Once the playback runs out, microphone samples pass through unchanged. Each
 * mixed buffer is handed to VideoBox.feedMergedBuffer.
 */
package com.alipay.zoloz.videoverify.videobox;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioMergerTest {

    /**
     * Encodes each sample as 16-bit little-endian PCM, low byte first and high byte second.
     */
    private static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void micIsMixedWithWaitingPlaybackClippedAndPaddedWithSilence() {
        final List<byte[]> merged = new ArrayList<>();
        AudioMerger merger = new AudioMerger(new VideoBox() {
            @Override
            public void feedMergedBuffer(byte[] input) {
                merged.add(input);
            }
        });
        merger.feedPlaybackBuffer(pcm(100, 30000));
        merger.feedMicBuffer(pcm(-50, 10000, 7));
        merger.feedMicBuffer(pcm(1));
        // Worked through: -50 + 100 = 50; 10000 + 30000 = 40000, clipped to 32767; 7 has no
        // playback left and stays 7. The second microphone buffer also finds no playback, so it
        // passes through as 1.
        assertArrayEquals(pcm(50, 32767, 7), merged.get(0));
        assertArrayEquals(pcm(1), merged.get(1));
    }
}
