/*
 * Drives the NFC scan flow through NfcConsole text commands and checks what it prints, the upload
 * server's counters and the activity's state. A face JPEG is drawn once for the class. tag builds
 * a 'tag' command whose chip data carries that file plus a given document number and expiry, so a
 * chip can match or differ from the BAC data given to 'start'. run hands one command to the
 * console and idles the main looper once. await keeps idling in 100 ms steps and sleeping in real
 * time, for work that finishes off the main thread. printedScreen asks for a 'screen' dump and
 * returns the newest one.
 */
package com.drabelio.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The NFC scan screen driven as the console drives it: start with BAC data, present a chip, watch
 * the responses, dialogs and the upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCScanActivityTest {

    /**
     * Document number, birth date and expiry match what tag writes for the chip in the successful
     * test.
     */
    private static final String BAC = "{\"documentNumber\":\"L898902C3\",\"dateOfBirth\":\"740812\",\"dateOfExpiry\":\"351231\"}";

    private static File face;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Autoflushing PrintStream over the buffer, so printed() sees each line as soon as the console
     * writes it.
     */
    private final PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
    private NfcConsole nfc;

    @BeforeClass
    public static void makeFace() throws Exception {
        face = File.createTempFile("face", ".jpg");
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                // Points within a radius of sqrt(500), about 22 px, around (30,35) get one colour
                // and all others another, giving a round shape on a plain background.
                image.setRGB(x, y, (x - 30) * (x - 30) + (y - 35) * (y - 35) < 500 ? 0xE0B090 : 0x3060C0);
            }
        }
        ImageIO.write(image, "jpg", face);
    }

    @AfterClass
    public static void dropFace() {
        face.delete();
    }

    @Before
    public void setUp() {
        // A new console for each test, on the Robolectric application; its activity and upload
        // server are reached through activity() and server().
        nfc = new NfcConsole(RuntimeEnvironment.getApplication());
    }

    private String tag(String documentNumber, String expiry) {
        return "tag {\"documentNumber\":\"" + documentNumber + "\",\"dateOfBirth\":\"740812\",\"dateOfExpiry\":\""
                + expiry + "\",\"surname\":\"Eriksson\",\"givenNames\":\"Anna Maria\",\"gender\":\"F\","
                + "\"issuingState\":\"UTO\",\"face\":\"" + face.getPath() + "\"}";
    }

    private void run(String line) throws Exception {
        nfc.run(line, out);
        ShadowLooper.idleMainLooper();
    }

    private String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Idles the main looper (its clock too) until the condition holds, for at most 30 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; printed:\n" + printed(), System.currentTimeMillis() < end);
            // Idling with a duration also advances the looper clock, so delayed messages fire. The
            // real sleep gives other threads time to make progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private boolean printedLine(String text) {
        return printed().contains(text);
    }

    @Test
    public void matchingChipIsReadPackedUploadedAndEndsWithSuccess() throws Exception {
        run("start " + BAC);
        run(tag("L898902C3", "351231"));
        await(() -> printedLine("nfc response:"));
        // A successful read and upload is expected to report result 500 together with subCode OK.
        assertTrue(printed(), printedLine("\"result\":500") && printedLine("\"subCode\":\"OK\""));
        assertEquals(1, nfc.server().getReceived());
        // Exactly one upload, and it carries the chip's document number.
        assertEquals("L898902C3", nfc.server().getLastDocumentNumber());
        assertTrue(nfc.activity().isFinishing());
    }

    @Test
    public void chipOfAnotherDocumentEndsWithReadFailure() throws Exception {
        run("start " + BAC);
        // The chip's document number differs from the BAC data. The read fails with 2002 and
        // nothing is uploaded.
        run(tag("X123456", "351231"));
        await(() -> printedLine("nfc response:"));
        assertTrue(printed(), printedLine("\"result\":2002"));
        assertEquals(0, nfc.server().getReceived());
    }

    @Test
    public void badBacDataNoAdapterAndNfcOffEndAtOnce() throws Exception {
        // The birth date 741332 is not a valid YYMMDD date, so start ends with 2001 before any
        // chip is presented.
        run("start {\"documentNumber\":\"L898902C3\",\"dateOfBirth\":\"741332\",\"dateOfExpiry\":\"351231\"}");
        assertTrue(printed(), printedLine("\"result\":2001"));

        // 'adapter none' and 'adapter off' set the console's NFC adapter state for the following
        // start. Each start then ends at once, without a tag.
        run("adapter none");
        run("start " + BAC);
        assertTrue(printed(), printedLine("nfc toast: the device not support nfc.") && printedLine("\"result\":2005"));

        run("adapter off");
        run("start " + BAC);
        assertTrue(printed(), printedLine("nfc opened: android.settings.NFC_SETTINGS") && printedLine("\"result\":2004"));
    }

    @Test
    public void cancelEndsWithCancelResultAndTheDestroyedScreenStopsItsIconTimer() throws Exception {
        run("start " + BAC);
        run("cancel");
        assertTrue(printed(), printedLine("\"result\":202") && nfc.activity().isDestroyed());
        // The frame count is read after destruction. 2.5 s of real time plus a looper idle must
        // leave it unchanged.
        int frames = nfc.activity().frameCount;
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        assertEquals(frames, nfc.activity().frameCount);
    }

    @Test
    public void refusedUploadShowsSystemErrorAndNetworkFailureRetriesTheUpload() throws Exception {
        // The past expiry is carried by both the BAC data and the chip, so the read succeeds and
        // one upload reaches the server, which refuses it.
        String expired = "{\"documentNumber\":\"L898902C3\",\"dateOfBirth\":\"740812\",\"dateOfExpiry\":\"200101\"}";
        run("start " + expired);
        run(tag("L898902C3", "200101"));
        // Each poll issues a fresh screen command through printedScreen and waits for both the
        // upload and a System error dialog.
        await(() -> nfc.server().getReceived() == 1 && printedScreen().contains("System error"));
        run("click positive");
        assertTrue(printed(), printedLine("\"subCode\":\"DOCUMENT_EXPIRED\""));

        run("start " + BAC);
        // The server goes down before the tag is presented, so the upload after a good read fails
        // with Network error. After 'server up', the positive button retries. The count reaches 2:
        // the refused upload plus the retry, with the attempt made while down not counted.
        run("server down");
        run(tag("L898902C3", "351231"));
        await(() -> printedScreen().contains("Network error"));
        run("server up");
        run("click positive");
        await(() -> printedLine("\"result\":500"));
        assertEquals(2, nfc.server().getReceived());
    }

    private String printedScreen() {
        try {
            // Calls the console directly instead of run, so the looper is not idled. A console
            // failure is rethrown as AssertionError because BooleanSupplier cannot throw checked
            // exceptions.
            nfc.run("screen", out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        String all = printed();
        // lastIndexOf gives -1 when no screen has been printed yet, and max then keeps the whole
        // output.
        return all.substring(Math.max(0, all.lastIndexOf("nfc screen:")));
    }
}
