/*
 * A console command that plays the device and the user around ZFaceGroupActivity under
 * Robolectric. The constructor sets up the hardware the screen depends on, once: granted
 * permissions, a video and an audio encoder that output deflated input, a speaker whose played
 * data reaches PlaybackRecorder at real-time pace, a bound PlaybackRecordService, and a receiver
 * that prints the screen's responses. run parses one sub-command and acts on the latest screen, so
 * permission, capture, back and click assume that start has already run.
 */
package com.alipay.zoloz.zface.group;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.api.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.hardware.camera.impl.CameraImpl;
import com.alipay.zoloz.videoverify.videobox.MicRecorder;
import com.alipay.zoloz.videoverify.videobox.PlaybackRecordService;
import com.alipay.zoloz.videoverify.videobox.PlaybackRecorder;
import com.alipay.zoloz.zface.services.ZFaceRecordService;
import com.drabelio.builder.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.net.ssl.HttpsURLConnection;

import asrserver.AsrServer;
import io.flutter.console.DartConsole;
import ttsserver.TtsServer;

/**
 * `:face <what>`, the host's side of the face screen: the device and the user in front of it.
 * frames <image file or folder>... (what the front camera sees from now on) |
 * start {config} (starts ZFaceGroupActivity as its framework does; the JSON is the app's cfg) |
 * permission grant|deny (answers the microphone permission request) |
 * capture allow|deny (answers the screen-capture request) | say <wav> (the user speaks the file) |
 * back | click positive|negative | screen. Responses of the screen print as they arrive.
 */
public class FaceConsole implements DartConsole.Command {

    private final Application app;
    /**
     * Null until the first start, and replaced by each later start.
     */
    private ActivityController<ZFaceGroupActivity> controller;
    /**
     * Standard output until run supplies a stream. The receiver prints here too, so responses
     * appear on the stream of the latest command.
     */
    private PrintStream out = System.out;
    /**
     * Start counter that gives each screen a distinct tag, face-1, face-2 and so on.
     */
    private int started;
    /**
     * Reset by start and written by the receiver. It is volatile so that a reader on another
     * thread sees the latest write.
     */
    public volatile String lastResponse;

    /** The device encoders' stand-in: each buffer deflated. */
    private static final ShadowMediaCodec.CodecConfig.Codec DEFLATE = (in, outBuffer) -> {
        byte[] raw = new byte[in.remaining()];
        in.get(raw);
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // Leaves 1024 bytes beyond the input for deflate's small growth on data that does not
        // compress, matching the extra output room configured below.
        byte[] packed = new byte[raw.length + 1024];
        int n = deflater.deflate(packed);
        // end releases zlib's native memory at once instead of waiting for garbage collection.
        deflater.end();
        outBuffer.put(packed, 0, n);
    };

    public FaceConsole(Application app) {
        this.app = app;
        // Install-time permissions the capture service needs, as a device grants them.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION);
        // The device's video encoder, which the willing-verification recording looks up.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 448, 640);
        // Registers an AVC encoder that accepts 448x640 YUV420 semi-planar frames, so a lookup for
        // a video encoder with that type and colour format finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("c2.google.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(avc).setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                .build())
            .build());
        // One YUV420 frame is a full luma plane plus half as many chroma bytes: 448 * 640 * 3 / 2
        // = 430080 bytes of input. The output buffer gets 1024 bytes more.
        int frameBytes = 448 * 640 * 3 / 2;
        ShadowMediaCodec.addEncoder("c2.google.avc.encoder", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes + 1024, DEFLATE));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192 + 1024, DEFLATE));
        // The device's speaker: what the app's AudioTrack plays is what the playback capture hears. It plays
        // in real time (16 kHz mono 16 bit: 32 bytes a millisecond), so a write returns when it is played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            PlaybackRecorder.played(data);
            try {
                // Sleeping for the data's duration keeps playback in step with the wall clock; for
                // example, 3200 bytes sleep 100 ms. On interruption the flag is restored instead
                // of being swallowed.
                Thread.sleep(data.length / 32);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Creates the service once and hands its binder to Robolectric, so every bindService to
        // PlaybackRecordService connects to this instance.
        PlaybackRecordService service = Robolectric.buildService(PlaybackRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackRecordService.class),
            service.onBind(new Intent(app, PlaybackRecordService.class)));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String response = intent.getStringExtra(BioFragmentContainer.EXTRA_RESPONSE);
                // Other screens answer on the same broadcast: only this console's screens print here.
                if (!response.contains("\"tag\":\"face-")) {
                    return;
                }
                lastResponse = response;
                // Long blob fields are shortened only in the printed text, while lastResponse
                // keeps the full string.
                out.println("face response: " + shorten(lastResponse));
                // Robolectric does not take a finished screen down: its camera is let go here.
                if (controller != null && controller.get().isFinishing()) {
                    controller.get().releaseCameraView();
                }
            }
        }, new IntentFilter(BioFragmentContainer.ACTION_CALLBACK));
    }

    /**
     * Null before the first start. After that it returns the latest screen, even once that screen
     * has finished.
     */
    public ZFaceGroupActivity activity() {
        return controller == null ? null : controller.get();
    }

    @Override
    public void run(String args, PrintStream out) throws Exception {
        this.out = out;
        // Splits off the first word as the sub-command and keeps the trimmed rest as its argument,
        // which is empty if there is none. For example, "click negative" gives click and negative.
        String[] parts = args.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "frames":
                frames(rest);
                return;
            case "start":
                start(rest);
                return;
            case "permission":
                // Any argument other than grant means deny, just as capture allows only on allow.
                permission("grant".equals(rest));
                return;
            case "capture":
                capture("allow".equals(rest));
                return;
            case "say":
                // A relative path resolves against the working directory.
                MicRecorder.say(new File(rest));
                out.println("face: said " + rest);
                return;
            case "back":
                // Needs a prior start, because activity() returns null before one.
                activity().onBackPressed();
                return;
            case "click":
                // Takes the most recent alert Robolectric recorded, which may come from an earlier
                // screen. A closed alert is reported instead of clicked.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) {
                    out.println("face: no dialog showing");
                    return;
                }
                // Anything other than negative clicks the positive button.
                dialog.getButton("negative".equals(rest) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                return;
            case "screen":
                screen();
                return;
            default:
                out.println("face: frames <image|folder>... | start {config} | permission grant|deny | capture allow|deny"
                    + " | say <wav> | back | click positive|negative | screen");
        }
    }

    private void frames(String paths) {
        List<File> images = new ArrayList<>();
        for (String path : paths.split("\\s+")) {
            File file = new File(path);
            // listFiles returns null for anything that is not a readable directory, so such a path
            // is added as one image even if it does not exist.
            File[] children = file.listFiles();
            if (children != null) {
                // Sorting by path gives a folder a fixed order, for example a.png before b.png.
                // Subfolders are added as entries, not walked.
                java.util.Arrays.sort(children);
                for (File child : children) {
                    images.add(child);
                }
            } else {
                images.add(file);
            }
        }
        CameraImpl.setImages(images);
        out.println("face camera: " + images.size() + " image(s)");
    }

    private void start(String config) throws Exception {
        // AsrServer and TtsServer start only when coll.enableWillingVerify is true; a missing coll
        // or flag leaves them off. After that, every HttpsURLConnection in the process uses
        // TtsServer's socket factory. The config must be valid JSON, since it is parsed here.
        if (JSON.parseObject(config).getJSONObject("coll") != null
            && JSON.parseObject(config).getJSONObject("coll").getBooleanValue("enableWillingVerify")) {
            AsrServer.start();
            TtsServer.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(TtsServer.trustingSocketFactory());
        }
        // Cleared before the new screen starts, so a response left from an earlier run is not
        // taken for this one.
        lastResponse = null;
        BioServiceManager manager = BioServiceManager.createInstance(app);
        BioAppDescription description = new BioAppDescription();
        // Each start takes the next tag, which the intent carries and the receiver's face- filter
        // matches.
        description.setTag("face-" + (++started));
        description.setCfg(config);
        manager.getBioService(BioAppManager.class).addBioAppDescription(description);
        Intent intent = new Intent(app, ZFaceGroupActivity.class)
            .putExtra("com.drabelio.mobile.security.bio.action.intent.app", description.getTag());
        // setup moves the activity through create, start and resume before returning, so screen
        // prints the screen's first state.
        controller = Robolectric.buildActivity(ZFaceGroupActivity.class, intent).setup();
        screen();
    }

    private void permission(boolean grant) {
        ShadowActivity shadow = shadowOf(activity());
        // Answers only the latest permission request. If the screen has not asked yet, nothing is
        // recorded.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null) {
            out.println("face: nothing asked");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grant) {
                // On grant, each permission is also granted to the application, so later
                // permission checks agree with the results delivered below.
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        out.println("face permission: " + (grant ? "granted" : "denied"));
    }

    private void capture(boolean allow) {
        // Takes the next activity started for a result, treated here as the capture request, and
        // removes it, so a second capture reports no request.
        ShadowActivity.IntentForResult asked = shadowOf(activity()).getNextStartedActivityForResult();
        if (asked == null) {
            out.println("face: no capture request");
            return;
        }
        // Allow returns RESULT_OK with an empty Intent as data. Deny returns RESULT_CANCELED with
        // no data.
        shadowOf(activity()).receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            allow ? new Intent() : null);
        out.println("face capture: " + (allow ? "allowed" : "denied"));
    }

    public List<String> records() {
        BioServiceManager manager = BioServiceManager.getCurrentInstance();
        ZFaceRecordService service = manager == null ? null : manager.getBioService(ZFaceRecordService.class);
        // Returns an empty list when there is no current manager or no record service.
        return service == null ? new ArrayList<String>() : service.getRecords();
    }

    private void screen() {
        ZFaceGroupActivity activity = activity();
        if (activity == null) {
            out.println("face: no screen");
            return;
        }
        Object background = activity.findViewById(R.id.zface_root).getBackground();
        // The colour prints as six hex digits with the alpha removed, so 0xFFFF0000 gives #FF0000.
        // A background that is not a plain colour prints as -.
        String color = background instanceof ColorDrawable
            ? String.format("#%06X", ((ColorDrawable) background).getColor() & 0xFFFFFF) : "-";
        // toJSONString quotes the action and the tip, so empty or spaced text stays visible.
        // finished is added once the activity is finishing.
        out.println("face screen: action=" + JSON.toJSONString(activity.getCurrentActionName())
            + " tip=" + JSON.toJSONString(String.valueOf(activity.mZfaceTopTips.getText()))
            + " page=" + color + " progress=" + activity.mAlgorithmScheduleProgressBar.getProgress()
            + (activity.isFinishing() ? " finished" : ""));
        android.view.View willing = activity.findViewById(R.id.ll_willing_verification);
        // The willing-verification texts print only while that panel is visible.
        if (willing != null && willing.getVisibility() == android.view.View.VISIBLE) {
            out.println("face willing: reminder=" + JSON.toJSONString(text(activity, R.id.tv_willing_reminder))
                + " question=" + JSON.toJSONString(text(activity, R.id.tv_willing_prompt))
                + " answer=" + JSON.toJSONString(text(activity, R.id.tv_confirm)));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("face dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    private static String text(Activity activity, int id) {
        // Assumes the id names a TextView on this screen.
        return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
    }

    /** The blob and key are long: their lengths print instead. */
    private static String shorten(String response) {
        // Edits a parsed copy, so for example a 4000-character faceBlob prints as <4000 Base64
        // chars>. The response must be a JSON object.
        JSONObject json = JSON.parseObject(response);
        JSONObject ext = json.getJSONObject("extInfo");
        if (ext != null) {
            for (String key : new String[]{"faceBlob", "blobKey"}) {
                if (ext.containsKey(key)) {
                    ext.put(key, "<" + ext.getString(key).length() + " Base64 chars>");
                }
            }
        }
        return json.toJSONString();
    }
}
