/*
 * Runs the toolkit's detectors and collectors inside Robolectric and returns their findings as
 * text, one command per call. The static run splits the arguments on whitespace and picks a case
 * by the first word. Each case first prepares what its collector needs: property overrides,
 * cameras and the camera permission, or the key store with its trusted root. It then formats the
 * results into one or more lines. Cases that wait on asynchronous work or animations drive the
 * main looper themselves. The instance method only prints the same text to the console stream.
 */
package drabelio.ap.com.toolkit.utils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.security.keystore2.AndroidKeyStoreStandIn;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;

import com.alipay.apmobilesecuritysdk.tool.si.legacy.SIUtils;
import com.drabelio.android.phone.zdoc.ui.ScanDocGuideLayout;
import com.drabelio.android.phone.zdoc.utils.HotReloadLiteDrawable;

import io.flutter.console.DartConsole;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

/**
 * `:toolkit <what>`: prop <key> [value] | frida | magisk | debug | deviceid | ext fast|slow|all | camera |
 * attest <challenge> [expected] | attest-async <challenge> | diagnose | si | guide | drawables.
 */
public class ToolkitConsole implements DartConsole.Command {

    /**
     * This is used only by the instance run; the static run takes its context as an argument.
     */
    private final Context context;

    public ToolkitConsole(Context context) {
        this.context = context;
    }

    @Override
    public void run(String args, PrintStream out) throws Exception {
        out.println(run(context, args));
    }

    static String run(Context context, String args) throws Exception {
        // Trimming first keeps a leading space from producing an empty first word. An empty
        // argument still gives words[0] == "", which falls through to the usage text. prop, attest
        // and attest-async read words[1], so they need a second word or the array access throws.
        String[] words = args.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        switch (words[0]) {
            case "prop":
                // Without a value the property is overridden with "". The reply shows what
                // SystemPropertyUtils reads back after the override, not the argument itself.
                ShadowSystemProperties.override(words[1], words.length > 2 ? words[2] : "");
                return "prop: " + words[1] + "=" + SystemPropertyUtils.getProperty(words[1], "");
            case "frida":
                return "frida: " + FridaDetector.detectFrida() + " bits=0x" + Integer.toHexString(FridaDetector.getDetailBits());
            case "magisk":
                return "magisk: mount=" + MagiskDetector.detectMagiskByMount() + " files=" + MagiskDetector.detectMagiskFiles()
                        + " packages=" + MagiskDetector.detectMagiskPackages(context) + " mounts=" + MagiskDetector.detectMagiskMounts()
                        + " env=" + MagiskDetector.detectMagiskEnvironment() + " props=" + MagiskDetector.detectMagiskProperties()
                        + " busybox=" + MagiskDetector.detectBusybox() + " all=" + MagiskDetector.detectAllMagiskIndicators(context);
            case "debug":
                // The flags are computed once and handed to the description, so the hex and the
                // text describe the same detection.
                int flags = DebugDetector.detectAllDebugFlags(context);
                return "debug: flags=0x" + Integer.toHexString(flags) + " \"" + DebugDetector.getDebugStatusDescription(flags) + "\"";
            case "deviceid":
                DeviceIdCollector ids = new DeviceIdCollector(context.getContentResolver());
                return "deviceid: gsf=" + ids.getGsfId() + " vbmeta=" + ids.getVbMetaDigest() + " drm="
                        + DeviceIdCollector.getDrmUid() + " tampered=" + DeviceIdCollector.isDeviceInfoTampered();
            case "ext":
                ExtendedDeviceInfoCollector ext = new ExtendedDeviceInfoCollector(context);
                // The default is "all". Any word other than fast or slow also runs collectAll.
                String which = words.length > 1 ? words[1] : "all";
                return "ext " + which + ": " + ("fast".equals(which) ? ext.collectAllFast()
                        : "slow".equals(which) ? ext.collectAllSlow() : ext.collectAll());
            case "camera":
                // Cameras are added only when none exist, and CAMERA is granted on the
                // application's shadow before the collector runs.
                addStandInCameras(context);
                shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
                return "camera: " + new CameraInfoCollector(context).collectCameraInfo();
            case "attest":
                // The provider is installed and its root trusted before every attestation, so the
                // command works as the first one of a session.
                installKeyStore();
                TeeKeyAttestationHelper.AttestationResult result = TeeKeyAttestationHelper.performAttestation(words[1]);
                // An optional third word is the challenge to verify against. "attest n1" verifies
                // against n1 and passes, while "attest n1 n2" shows the challenge mismatch.
                String expected = words.length > 2 ? words[2] : words[1];
                // A null chain means attestation failed, so diagnosticError is printed instead of
                // a verification.
                return "attest: " + result.getSecurityLevel() + " chain=" + (result.certificateChain == null ? "none (" + result.diagnosticError + ")"
                        : result.certificateChain.length + "\nverify(" + expected + "): " + TeeKeyAttestationVerifier.verify(
                        result.certificateChain, expected.getBytes(StandardCharsets.UTF_8)));
            case "attest-async":
                installKeyStore();
                AtomicReference<String> done = new AtomicReference<>();
                // The callback stores the whole reply. A null attestation is printed as "error",
                // and the verification result is appended either way.
                TeeKeyAttestationHelper.performAttestationWithVerification(words[1], (attestation, verification) -> done.set(
                        "attest-async: " + (attestation == null ? "error" : attestation.getSecurityLevel()) + "\nverify: " + verification));
                // Idling the main looper lets work posted there run. After 500 rounds of 10 ms
                // (about 5 s) the loop gives up and the command returns null.
                for (int i = 0; i < 500 && done.get() == null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return done.get();
            case "diagnose":
                installKeyStore();
                return TeeKeyAttestationHelper.diagnose();
            case "si":
                // Counting MonitorReporter logs first lets subList pick exactly the three lines
                // written by the three SIUtils calls. If fewer than three are logged, subList
                // throws IndexOutOfBoundsException.
                int before = ShadowLog.getLogsForTag("MonitorReporter").size();
                SIUtils.onSIInit(0, 120, 45);
                SIUtils.onSIVerifyPathResult(context.getApplicationInfo().sourceDir);
                SIUtils.onSIVerifyResult("apk", "CN=app", "CN=issuer");
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorReporter").subList(before, before + 3)) {
                    out.append(out.length() == 0 ? "" : "\n").append("si: ").append(item.msg);
                }
                return out.toString();
            case "guide":
                return guide();
            case "drawables":
                // The density turns the corner radius from pixels back to dp. For example, 24 px
                // at density 3.0 prints "8dp".
                float density = context.getResources().getDisplayMetrics().density;
                Drawable[] drawables = {HotReloadLiteDrawable.zdoc_scan_x_bg(context), HotReloadLiteDrawable.zdoc_confirm_bg(context),
                        HotReloadLiteDrawable.zdoc_scan_confirm_bg(context)};
                String[] names = {"zdoc_scan_x_bg", "zdoc_confirm_bg", "zdoc_scan_confirm_bg"};
                for (int i = 0; i < 3; i++) {
                    // The cast requires every drawable to be a GradientDrawable; any other type
                    // throws ClassCastException. %08X prints the full ARGB value, alpha included.
                    GradientDrawable d = (GradientDrawable) drawables[i];
                    out.append(i == 0 ? "" : "\n").append(String.format("%s: fill=#%08X stroke=#%08X/%dpx radius=%.0fdp", names[i],
                            d.getColor().getDefaultColor(), shadowOf(d).getStrokeColor(), shadowOf(d).getStrokeWidth(), d.getCornerRadius() / density));
                }
                return out.toString();
            default:
                return "toolkit: prop <key> [value] | frida | magisk | debug | deviceid | ext fast|slow|all | camera | attest <challenge> [expected]"
                        + " | attest-async <challenge> | diagnose | si | guide | drawables";
        }
    }

    /**
     * The device's key store stand-in, whose attestation root the verifier trusts as it trusts a real
     * device's root.
     */
    static void installKeyStore() throws Exception {
        // install replaces any provider of the same name, so calling this repeatedly leaves a
        // single registration. The root key added is the same each time because the root is
        // created once per JVM.
        AndroidKeyStoreStandIn.install();
        TeeKeyAttestationVerifier.TRUSTED_ROOT_KEYS.add(standInRootKey());
    }

    static String standInRootKey() throws Exception {
        // The Base64 of the key's X.509 encoding is the form the verifier's trusted set is matched
        // against, as the test's remove of this same string shows.
        return Base64.getEncoder().encodeToString(AndroidKeyStoreStandIn.rootKey().getEncoded());
    }

    /** Stand-in camera hardware: a back camera with flash and a front one, when the host has none. */
    private static void addStandInCameras(Context context) throws Exception {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // An early return keeps cameras that are already present, so repeated "camera" commands
        // never add a second pair.
        if (manager.getCameraIdList().length > 0) {
            return;
        }
        // The back camera gets id "0", flash, a 6.4 × 4.8 mm sensor and focal lengths 4.38 and 6.0
        // mm. The front camera gets id "1", no flash, 3.6 × 2.7 mm and 2.2 mm.
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, facing == CameraCharacteristics.LENS_FACING_BACK
                    ? new SizeF(6.4f, 4.8f) : new SizeF(3.6f, 2.7f));
            shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, facing == CameraCharacteristics.LENS_FACING_BACK
                    ? new float[] {4.38f, 6.0f} : new float[] {2.2f});
            shadowOf(manager).addCamera(String.valueOf(facing == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1), characteristics);
        }
    }

    /** Page 0 slides the front image in; page 1 flips front and back; each hides after three plays. */
    private static String guide() {
        // The guide is attached to a set-up activity so that layout runs. idle() then lets the
        // layout pass and posted work finish before views are looked up and measured.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ScanDocGuideLayout guide = new ScanDocGuideLayout(activity);
        parent.addView(guide);
        activity.setContentView(parent);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        View front = guide.findViewById(com.drabelio.builder.R.id.guideFront);
        View back = guide.findViewById(com.drabelio.builder.R.id.guideBack);
        guide.showDocGuideAnim(0, 0.5f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) guide.getLayoutParams();
        StringBuilder out = new StringBuilder(String.format("guide page 0 in %dx%d: %dx%d top=%d front=%s back=%s",
                parent.getWidth(), parent.getHeight(), params.width, params.height, params.topMargin, visibility(front), visibility(back)));
        // idleFor advances the looper clock. One second lets the slide run, and the following five
        // seconds run the animation past its repeats.
        looper.idleFor(Duration.ofMillis(1000));
        out.append(String.format(" slid to translationX=%.0f", guide.getTranslationX()));
        looper.idleFor(Duration.ofSeconds(5));
        out.append(", after 3 plays ").append(visibility(guide));
        guide.showDocGuideAnim(1, 0.5f);
        // %n gives the platform line separator, while the other cases join lines with "\n".
        out.append(String.format("%nguide page 1: %s front=%s back=%s", visibility(guide), visibility(front), visibility(back)));
        looper.idleFor(Duration.ofMillis(1000));
        out.append(String.format(" flipped: front rotationY=%.0f alpha=%.0f, back rotationY=%.0f alpha=%.0f", front.getRotationY(),
                front.getAlpha(), back.getRotationY(), back.getAlpha()));
        looper.idleFor(Duration.ofSeconds(5));
        return out.append(", after 3 plays ").append(visibility(guide)).toString();
    }

    /**
     * Any state other than VISIBLE, GONE included, is reported as "invisible".
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "invisible";
    }
}
