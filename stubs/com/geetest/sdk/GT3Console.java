// Stand-in for the user at the captcha dialog: `:geetest` presses its button, `:geetest close` closes it.
package com.geetest.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class GT3Console {

    /** Plays the user's part for one console line; returns what to print. */
    public static String run(String args) {
        if (!(GT3GeetestUtils.shown instanceof AlertDialog) || !GT3GeetestUtils.shown.isShowing()) {
            return "geetest: no dialog shown";
        }
        AlertDialog dialog = (AlertDialog) GT3GeetestUtils.shown;
        if (args.trim().equals("close")) {
            dialog.cancel();
            return "geetest: closed";
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return "geetest: pressed";
    }
}
