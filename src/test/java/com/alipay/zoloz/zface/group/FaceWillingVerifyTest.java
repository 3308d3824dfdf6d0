/*
 * Drives a face session through FaceConsole text commands under Robolectric. A uniform PNG is
 * loaded as the camera frames, then a config with willing verification is started, and permission
 * and capture are granted. Spoken answers are then fed in as WAV files built by ToneSpeech.
 * Progress is read from console.records(), where each recognizeAgreement line marks one listening
 * round, and the outcome is read from console.lastResponse, a JSON string. idleUntil advances the
 * main looper and real time together, because the speech and recognition steps rely on both. Every
 * test depends on the frames command in setUp having run before start.
 */
package com.alipay.zoloz.zface.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.config.ConfigCenter;
import com.drabelio.builder.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import tonespeech.ToneSpeech;

/**
 * Willing verification after the actions: the question is spoken, then the user's spoken answer
 * decides, with retries as the state machine allows.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceWillingVerifyTest {
    /**
     * The %s slot takes the nlsToken that start passes in; a single blink action keeps the action
     * phase short before the willing question.
     */
    private static final String CONFIG = "{\"actions\":[\"blink\"],\"timeout\":20,"
        + "\"coll\":{\"enableWillingVerify\":true,\"nlsToken\":\"%s\"}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FaceConsole console;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() throws Exception {
        // No server key: the blob stays unsealed, so the test can read it.
        ConfigCenter.getInstance().setRSAPublicKey(null);
        console = new FaceConsole(RuntimeEnvironment.getApplication());
        // Autoflush is on, so each console write lands in printed before idleUntil or screenShows
        // searches it.
        out = new PrintStream(printed, true);
        // A 16x16 frame filled with one colour is written as PNG and handed to the frames command
        // before any session starts.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setRGB(x, y, new Color(0xE0, 0xAC, 0x69).getRGB());
            }
        }
        File face = folder.newFile("face.png");
        ImageIO.write(image, "png", face);
        console.run("frames " + face.getPath(), out);
    }

    /**
     * The order matters: the session must be started before the permission and capture prompts it
     * raises can be answered.
     */
    private void start(String token) throws Exception {
        console.run("start " + String.format(CONFIG, token), out);
        console.run("permission grant", out);
        console.run("capture allow", out);
    }

    /**
     * Spaces become underscores so each answer text gets its own file name;
     * TemporaryFolder.newFile throws if the same text is used twice in one test.
     */
    private File answer(String text) throws Exception {
        File file = folder.newFile(text.replace(' ', '_') + ".wav");
        ToneSpeech.writeWav(file, ToneSpeech.speak(text));
        return file;
    }

    /**
     * Counts records that begin with the name or carry it as action=name. For recognizeAgreement
     * each match is one listening round, so the counts 1, 2 and 3 trace the first try and two
     * retries.
     */
    private int count(String record) {
        int n = 0;
        for (String line : console.records()) {
            if (line.startsWith(record) || line.contains("action=" + record)) {
                n++;
            }
        }
        return n;
    }

    /** Runs the main looper with the clock moved on by real time, until the condition or the limit. */
    private void idleUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        // Each pass moves the looper clock by 50 ms and also sleeps 50 ms, so background work
        // keeps pace with posted main-thread callbacks. The limit is wall time: 20000 allows about
        // 400 passes. On timeout the assertion message dumps printed and the records, showing
        // where the flow stopped.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(printed + "\n" + console.records(), done.getAsBoolean());
    }

    @Test
    public void matchingAnswerEndsInSuccessWithTheVerifyVideo() throws Exception {
        start("token-1");
        // By the first listening round the question has been spoken in full, so the colour span
        // below must cover all of it.
        idleUntil(() -> count("recognizeAgreement") == 1, 20000);
        // The question is coloured as far as it was spoken: all of it once it is said.
        CharSequence question = ((TextView) console.activity().findViewById(R.id.tv_willing_prompt)).getText();
        assertTrue(question.toString(), question instanceof Spanned);
        ForegroundColorSpan[] spoken = ((Spanned) question).getSpans(0, question.length(), ForegroundColorSpan.class);
        assertEquals(1, spoken.length);
        assertEquals(question.length(), ((Spanned) question).getSpanEnd(spoken[0]));
        console.run("say " + answer("I agree").getPath(), out);
        idleUntil(() -> console.lastResponse != null, 20000);

        JSONObject response = JSON.parseObject(console.lastResponse);
        assertEquals(1000, response.getIntValue("result"));
        // faceBlob is Base64 of a gzip stream holding JSON text; it can be unzipped here only
        // because setUp cleared the public key.
        byte[] blob = Base64.decode(response.getJSONObject("extInfo").getString("faceBlob"), Base64.DEFAULT);
        String content = new String(new GZIPInputStream(new ByteArrayInputStream(blob)).readAllBytes(), "UTF-8");
        assertTrue(content.contains("\"willingVerifyVideo\""));
        assertTrue(content.contains("\"willingRetryRecords\""));
    }

    @Test
    public void wrongAnswerAndSilenceAreRetriedThenFail() throws Exception {
        start("token-1");
        idleUntil(() -> count("recognizeAgreement") == 1, 20000);
        // A wrong answer counts as a failed round and opens round two; the next wait passes with
        // no answer at all.
        console.run("say " + answer("I do not").getPath(), out);
        idleUntil(() -> count("recognizeAgreement") == 2, 20000);
        // silence: no answer this time
        idleUntil(() -> count("recognizeAgreement") == 3, 20000);
        // The third round's answer is also a refusal, which brings up the failure dialog instead
        // of another round.
        console.run("say " + answer("no").getPath(), out);
        // Either the printed output or the screen dump may show the dialog first, so both are
        // checked.
        idleUntil(() -> printed.toString().contains("face dialog") || screenShowsDialog(), 20000);
        console.run("click negative", out);
        // The shorter limit is enough here because the response follows the button click with no
        // more speech.
        idleUntil(() -> console.lastResponse != null, 2000);
        assertEquals(303, JSON.parseObject(console.lastResponse).getIntValue("result"));
        String records = console.records().toString();
        // Records hold the recognized text in lower case; the comma after result=no makes the
        // check match only that whole answer.
        assertTrue(records, records.contains("result=i do not") && records.contains("result=no,"));
    }

    @Test
    public void refusedSpeechShowsTheSystemErrorAlert() throws Exception {
        // No token: the speech server refuses the question, and TTSRESTFUL reports the failed download.
        start("");
        // The alert comes before any listening round, so recognizeAgreement is never counted and
        // the negative button yields the expected result code.
        idleUntil(() -> screenShows("face dialog: Something went wrong"), 20000);
        assertEquals(0, count("recognizeAgreement"));
        console.run("click negative", out);
        idleUntil(() -> console.lastResponse != null, 2000);
        assertEquals(205, JSON.parseObject(console.lastResponse).getIntValue("result"));
    }

    private boolean screenShowsDialog() {
        return screenShows("face dialog: Verification failed");
    }

    /**
     * Runs the screen command, which prints the current views into printed. The checked exception
     * is wrapped so this method can be used inside a BooleanSupplier.
     */
    private boolean screenShows(String line) {
        try {
            console.run("screen", out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return printed.toString().contains(line);
    }
}
