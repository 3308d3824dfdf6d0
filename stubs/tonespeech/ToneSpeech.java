// Stand-in for spoken language, shared by the speech stand-ins: text is "spoken" as one tone per character (PCM 16 bit mono, 16 kHz) and "heard" back by finding each tone's pitch.
package tonespeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ToneSpeech {
    public static final int SAMPLE_RATE = 16000;
    private static final String ALPHABET = " abcdefghijklmnopqrstuvwxyz0123456789.,?!':";
    private static final int TONE_SAMPLES = SAMPLE_RATE * 40 / 1000;
    private static final int GAP_SAMPLES = SAMPLE_RATE * 10 / 1000;
    private static final int BASE_HZ = 500;
    private static final int STEP_HZ = 50;
    private static final int AMPLITUDE = 8000;
    /** Mean absolute sample above which a 10 ms block counts as sound. */
    private static final int SOUND_LEVEL = 1000;

    private ToneSpeech() {
    }

    /** Lower case; characters outside the alphabet are left out. */
    public static byte[] speak(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toLowerCase().toCharArray()) {
            int index = ALPHABET.indexOf(c);
            if (index < 0) {
                continue;
            }
            double hz = BASE_HZ + STEP_HZ * index;
            for (int i = 0; i < TONE_SAMPLES; i++) {
                int s = (int) (AMPLITUDE * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
                out.write(s);
                out.write(s >> 8);
            }
            for (int i = 0; i < GAP_SAMPLES * 2; i++) {
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    /** Number of characters the audio of a text of this byte length holds. */
    public static int charsAt(int byteOffset) {
        return byteOffset / ((TONE_SAMPLES + GAP_SAMPLES) * 2);
    }

    /** Each run of sound is one character: the alphabet tone with the most energy in it. */
    public static String hear(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        StringBuilder text = new StringBuilder();
        int block = SAMPLE_RATE / 100;
        int start = -1;
        for (int b = 0; b * block <= samples.length; b++) {
            boolean sound = false;
            if ((b + 1) * block <= samples.length) {
                long sum = 0;
                for (int i = b * block; i < (b + 1) * block; i++) {
                    sum += Math.abs(samples[i]);
                }
                sound = sum / block > SOUND_LEVEL;
            }
            if (sound && start < 0) {
                start = b * block;
            } else if (!sound && start >= 0) {
                text.append(pitch(samples, start, b * block));
                start = -1;
            }
        }
        return text.toString().trim();
    }

    /** True when some 10 ms block of the audio is loud enough to be sound. */
    public static boolean hasSound(byte[] pcm) {
        int block = SAMPLE_RATE / 100 * 2;
        for (int off = 0; off + block <= pcm.length; off += block) {
            long sum = 0;
            for (int i = off; i < off + block; i += 2) {
                sum += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            }
            if (sum / (block / 2) > SOUND_LEVEL) {
                return true;
            }
        }
        return false;
    }

    private static char pitch(short[] samples, int from, int to) {
        int best = 0;
        double bestPower = -1;
        for (int index = 0; index < ALPHABET.length(); index++) {
            double w = 2 * Math.PI * (BASE_HZ + STEP_HZ * index) / SAMPLE_RATE;
            double coeff = 2 * Math.cos(w);
            double s1 = 0;
            double s2 = 0;
            for (int i = from; i < to; i++) {
                double s0 = samples[i] + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = index;
            }
        }
        return ALPHABET.charAt(best);
    }

    /** A WAV file's PCM data, or the whole file when it is raw PCM. */
    public static byte[] readAudio(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The PCM data is taken to start at byte 44, the header size writeWav produces. The RIFF
        // chunks are not walked as a full WAV reader would, so a file with extra chunks before the
        // data keeps them in the returned bytes.
        if (bytes.length > 44 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F') {
            byte[] pcm = new byte[bytes.length - 44];
            System.arraycopy(bytes, 44, pcm, 0, pcm.length);
            return pcm;
        }
        return bytes;
    }

    /** Writes PCM as a 16 kHz mono 16 bit WAV file. */
    public static void writeWav(File file, byte[] pcm) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        writeInt(out, 36 + pcm.length);
        out.write("WAVEfmt ".getBytes());
        writeInt(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);
        out.write(2);
        out.write(0);
        out.write(16);
        out.write(0);
        out.write("data".getBytes());
        writeInt(out, pcm.length);
        out.write(pcm);
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
