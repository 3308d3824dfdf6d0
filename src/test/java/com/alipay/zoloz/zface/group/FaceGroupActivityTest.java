/*
 * Robolectric end-to-end tests of the face screen, driven through FaceConsole. Each test feeds one
 * flat-colour picture as every camera frame, starts the screen, and then calls waitResponse to
 * pump the main looper until a response arrives. The first test decodes the returned blob and
 * checks its parts, the page colours seen and the action records. The second test checks the
 * time-out dialog and the results for quitting and for back.
 */
package com.alipay.zoloz.zface.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FaceGroupActivityTest {
    /**
     * Three actions, a timeout of 20, falcon collecting both camera and screen, and camera groups
     * el then eh+wc, which later appear as the falcon_el and falcon_eh_wc blob elements.
     */
    private static final String CONFIG = "{\"actions\":[\"blink\",\"head:3\",\"photinus\"],\"timeout\":20,"
        + "\"coll\":{\"falcon\":\"camera|screen\",\"cameraParamsTypeAndroid\":\"el,eh+wc\"}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FaceConsole console;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() {
        // No server key: the blob stays unsealed, so the test can read it.
        ConfigCenter.getInstance().setRSAPublicKey(null);
        console = new FaceConsole(RuntimeEnvironment.getApplication());
        out = new PrintStream(printed, true);
    }

    private File image(String name, Color color) throws Exception {
        // A 64x48 PNG of a single colour. With the first test's colour the run completes; with the
        // second test's colour it never does.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        File file = folder.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Runs the main looper with the clock moved on by real time, until a response or the limit. */
    private void waitResponse(long millis) throws Exception {
        // Each pass moves the looper clock 50 ms and also sleeps 50 ms, so scheduled work and
        // background threads both advance at about real speed. The page colour is sampled once per
        // pass, so a colour shown for less than a pass can be missed.
        long end = System.currentTimeMillis() + millis;
        while (console.lastResponse == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (console.activity() != null && console.activity().findViewById(R.id.zface_root).getBackground() instanceof ColorDrawable) {
                pageColors.add(((ColorDrawable) console.activity().findViewById(R.id.zface_root).getBackground()).getColor());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Filled by waitResponse. JUnit makes a new test instance for each test method, so every test
     * starts with an empty set.
     */
    private final Set<Integer> pageColors = new HashSet<>();

    @Test
    public void faceFramesGoThroughTheActionsAndEndWithTheFaceBlob() throws Exception {
        console.run("frames " + image("face.png", new Color(0xE0, 0xAC, 0x69)).getPath(), out);
        console.run("start " + CONFIG, out);
        waitResponse(30000);

        // The console output is the failure message, so a run with no response shows what the
        // screen printed.
        assertNotNull(printed.toString(), console.lastResponse);
        JSONObject response = JSON.parseObject(console.lastResponse);
        assertEquals(1000, response.getIntValue("result"));
        byte[] blob = Base64.decode(response.getJSONObject("extInfo").getString("faceBlob"), Base64.DEFAULT);
        // Without a key, the blob is Base64 of gzipped UTF-8 JSON, and each blob.blobElem entry
        // names its collected part in subType.
        JSONObject content = JSON.parseObject(new String(new GZIPInputStream(new ByteArrayInputStream(blob)).readAllBytes(), "UTF-8"));
        List<String> subTypes = new ArrayList<>();
        for (Object elem : content.getJSONObject("blob").getJSONArray("blobElem")) {
            subTypes.add(((JSONObject) elem).getString("subType"));
        }
        assertTrue(subTypes.toString(), subTypes.contains("face"));
        assertTrue(subTypes.toString(), subTypes.contains("photinusVideo"));
        assertTrue(subTypes.toString(), subTypes.contains("screen"));
        assertTrue(subTypes.toString(), subTypes.contains("falcon_el") && subTypes.contains("falcon_eh_wc"));
        // Red, green and blue, each with full alpha, must all have been seen as the page
        // background while polling.
        assertTrue(pageColors.toString(), pageColors.contains(0xFFFF0000) && pageColors.contains(0xFF00FF00)
            && pageColors.contains(0xFF0000FF));
        // One frame under each colour, and one as the page colour is put back.
        String photinus = content.getJSONObject("meta").getJSONObject("extInfo").getJSONArray("photinusSuccess").toString();
        assertTrue(photinus, photinus.contains("_#FF0000") && photinus.contains("_#00FF00") && photinus.contains("_#0000FF"));
        String records = console.records().toString();
        // The action view is switched on -14: blink's, then the head turn's, then photinus'.
        assertTrue(records, records.contains("name=blink") && records.contains("name=head3"));
        assertTrue(records, records.contains("photinusDetectStart {photinusColor=#0000FF}"));
    }

    @Test
    public void framesWithoutFaceNeverCompleteAndEndWithUserQuitOrTimeout() throws Exception {
        console.run("frames " + image("wall.png", new Color(0x30, 0x50, 0xC0)).getPath(), out);
        // The timeout drops from 20 to 2, so with no face the time-out dialog is already showing
        // when the 3000 ms wait ends without a response.
        console.run("start " + CONFIG.replace("\"timeout\":20", "\"timeout\":2"), out);
        waitResponse(3000);
        assertNull(console.lastResponse);
        console.run("screen", out);
        assertTrue(printed.toString(), printed.toString().contains("face dialog: Time is up"));
        console.run("click negative", out);
        waitResponse(1000);
        // Choosing negative on the time-out dialog ends with result 302, and with no posDetectEnd
        // record, since positioning never completed.
        assertEquals(302, JSON.parseObject(console.lastResponse).getIntValue("result"));
        assertTrue(console.records().toString(), !console.records().toString().contains("posDetectEnd"));

        // A second start in the same test gets the next tag, and pressing back on it ends with
        // result 301.
        console.run("start " + CONFIG, out);
        waitResponse(1000);
        console.run("back", out);
        waitResponse(1000);
        assertEquals(301, JSON.parseObject(console.lastResponse).getIntValue("result"));
    }
}
