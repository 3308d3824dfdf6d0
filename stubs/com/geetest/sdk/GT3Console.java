// Stand-in for the user at the captcha dialog: `:geetest` presses the shown dialog's button, `:geetest close` closes it.
package com.geetest.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class GT3Console {

    /** Plays the user's part for one console line; returns what to print. */
    public static String run(String args) {
        if (!showing()) {
            return "geetest: no dialog shown";
        }
        AlertDialog dialog = (AlertDialog) GT3GeetestUtils.shown;
        if (args.trim().equals("close")) {
            dialog.cancel();
            return "geetest: closed";
        }
        String message = GT3GeetestUtils.shownMessage;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return "geetest: pressed the button of \"" + message + "\"";
    }

    private static boolean showing() {
        return GT3GeetestUtils.shown instanceof AlertDialog && GT3GeetestUtils.shown.isShowing();
    }
}
