package com.drabelio.nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.api.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.config.ConfigCenter;
import com.drabelio.builder.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.flutter.console.DartConsole;
import passportchip.PassportChip;
import uploadserver.UploadServer;

/**
 * `:nfc <what>`, the host's side of the NFC scan screen:
 * adapter on|off|none (the device's NFC; on at first) | server up|down (the upload server stand-in) |
 * start {"documentNumber","dateOfBirth","dateOfExpiry","docType","cardImage"} (starts NFCScanActivity as
 * its framework does, the JSON being the BacData config) |
 * tag {"documentNumber","dateOfBirth","dateOfExpiry","surname","givenNames","gender","issuingState","face":"<jpeg>"}
 * (a passport chip stand-in with that document touches the phone) | cancel | click positive|negative | screen.
 * Responses of the screen print as they arrive.
 */
public class NfcConsole implements DartConsole.Command {

    private final Application app;
    private UploadServer server;
    private ActivityController<NFCScanActivity> controller;
    private PrintStream out = System.out;
    private int started;

    public NfcConsole(Application app) {
        this.app = app;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String response = intent.getStringExtra(BioFragmentContainer.EXTRA_RESPONSE);
                // Other screens answer on the same broadcast: only this console's screens print here.
                if (response.contains("\"tag\":\"nfc-")) {
                    out.println("nfc response: " + response);
                }
            }
        }, new IntentFilter(BioFragmentContainer.ACTION_CALLBACK));
    }

    public UploadServer server() {
        if (server == null) {
            try {
                server = new UploadServer();
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public NFCScanActivity activity() {
        return controller == null ? null : controller.get();
    }

    @Override
    public void run(String args, PrintStream out) throws Exception {
        this.out = out;
        destroyFinished();
        String[] parts = args.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "adapter":
                ShadowNfcAdapter.setNfcHardwareExists(!"none".equals(rest));
                if (!"none".equals(rest)) {
                    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled("on".equals(rest));
                }
                out.println("nfc adapter " + rest);
                return;
            case "server":
                if ("down".equals(rest)) {
                    server().stop();
                } else {
                    server().start();
                }
                out.println("upload server " + (server().isRunning() ? "up at " + server().getUrl() : "down"));
                return;
            case "start":
                start(rest);
                return;
            case "tag":
                tag(JSON.parseObject(rest));
                return;
            case "cancel":
                activity().findViewById(R.id.cancel).performClick();
                destroyFinished();
                return;
            case "click":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) {
                    out.println("nfc: no dialog showing");
                    return;
                }
                dialog.getButton("negative".equals(rest) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                destroyFinished();
                return;
            case "screen":
                screen();
                return;
            default:
                out.println("nfc: adapter on|off|none | server up|down | start {bac} | tag {document} | cancel | click positive|negative | screen");
        }
    }

    /**
     * Android destroys a screen that has finished; the host does it here before a command and after
     * a click that may finish it.
     */
    private void destroyFinished() {
        if (activity() != null && activity().isFinishing() && !activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void start(String bacJson) throws Exception {
        BioServiceManager manager = BioServiceManager.createInstance(app);
        ConfigCenter.getInstance().setRSAPublicKey(server().getPublicKey());
        BioAppDescription description = new BioAppDescription();
        description.setTag("nfc-" + (++started));
        description.setCfg(bacJson);
        description.setRemoteURL(server().getUrl());
        description.setBisToken(server().issueToken());
        manager.getBioService(BioAppManager.class).addBioAppDescription(description);
        Intent intent = new Intent(app, NFCScanActivity.class)
                .putExtra("com.drabelio.mobile.security.bio.action.intent.app", description.getTag());
        controller = Robolectric.buildActivity(NFCScanActivity.class, intent).setup();
        screen();
    }

    /**
     * The NFC service hands the tag to the activity that has foreground dispatch, through its
     * PendingIntent.
     */
    private void tag(JSONObject document) throws Exception {
        byte[] face = Files.readAllBytes(Paths.get(document.getString("face")));
        PassportChip chip = new PassportChip(document.getString("documentNumber"), document.getString("dateOfBirth"),
                document.getString("dateOfExpiry"), document.getString("surname"), document.getString("givenNames"),
                document.getString("gender"), document.getString("issuingState"), face);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
        if (activity() == null || adapter.getEnabledActivity() != activity() || adapter.getDisabledActivity() == activity()) {
            out.println("nfc: no screen is waiting for a tag");
            return;
        }
        Tag tag = chip.present();
        Intent intent = new Intent(shadowOf(adapter.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag);
        controller.newIntent(intent);
        out.println("nfc tag presented");
    }

    private void screen() {
        NFCScanActivity activity = activity();
        if (activity == null) {
            out.println("nfc: no screen");
            return;
        }
        out.println("nfc screen: title=" + JSON.toJSONString(text(activity, R.id.dialog_content_title))
                + " hint=" + JSON.toJSONString(text(activity, R.id.nfc_hint))
                + (activity.isFinishing() ? " finished" : ""));
        if (ShadowToast.getLatestToast() != null) {
            out.println("nfc toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getAction() != null) {
            out.println("nfc opened: " + next.getAction());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("nfc dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    private static String text(NFCScanActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : String.valueOf(view.getText());
    }
}
