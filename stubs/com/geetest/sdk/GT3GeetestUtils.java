// Stand-in for the captcha SDK's GT3GeetestUtils: a plain dialog with a button runs the custom flow; the result is computed from the api1 JSON.
package com.geetest.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GT3GeetestUtils {
    /** The dialog on screen and its message, for the console's `:geetest` command. */
    static Dialog shown;
    static String shownMessage;

    private final Context context;
    private GT3ConfigBean bean;
    private String lastResult = "";

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean bean) {
        this.bean = bean;
    }

    /** Shows the captcha button; pressing it hands over to the app through onButtonClick. */
    public void startCustomFlow() {
        long start = SystemClock.elapsedRealtime();
        String message = "Press the button to verify (" + bean.lang + ")";
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Captcha")
                .setMessage(message)
                .setPositiveButton("Verify", (d, which) -> bean.listener.onButtonClick())
                .setOnCancelListener(d -> bean.listener.onClosed(DialogInterface.BUTTON_NEGATIVE))
                .create();
        dialog.setCanceledOnTouchOutside(bean.canceledOnTouchOutside);
        show(dialog, message);
        bean.listener.onDialogReady(String.valueOf(SystemClock.elapsedRealtime() - start));
    }

    /**
     * Verifies the api1 JSON set on the bean. A challenge and gt give a result JSON whose validate and
     * seccode are digests of them; without either there is nothing to verify and the result is empty.
     */
    public void getGeetest() {
        JSONObject api1 = bean.api1Json == null ? new JSONObject() : bean.api1Json;
        String challenge = api1.optString("challenge");
        String gt = api1.optString("gt");
        String result = "";
        // In this stub, validate and seccode are MD5 digests computed locally, with no puzzle
        // shown and no server check; the real SDK receives them from its service only after the
        // user solves the captcha.
        if (!challenge.isEmpty() && !gt.isEmpty()) {
            String validate = md5(challenge + gt + api1.optString("success"));
            try {
                result = new JSONObject()
                        .put("geetest_challenge", challenge)
                        .put("geetest_validate", validate)
                        .put("geetest_seccode", md5(validate + gt))
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        lastResult = result;
        bean.listener.onReceiveCaptchaCode(result.isEmpty() ? 0 : 1);
        bean.listener.onDialogResult(result);
    }

    public void showSuccessDialog() {
        if (shown != null) {
            shown.dismiss();
            shown = null;
        }
        bean.listener.onSuccess(lastResult);
    }

    public void showFailedDialog() {
        show(new AlertDialog.Builder(context)
                .setTitle("Captcha")
                .setMessage("Verification failed")
                .setPositiveButton("OK", null)
                .create(), "Verification failed");
        bean.listener.onFailed(new GT3ErrorBean("-1", "verification failed"));
    }

    private static void show(Dialog dialog, String message) {
        if (shown != null) {
            shown.dismiss();
        }
        shown = dialog;
        shownMessage = message;
        dialog.show();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
