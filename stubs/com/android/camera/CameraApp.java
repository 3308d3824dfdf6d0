// Stand-in for the device's camera app and image picker: answers the app's pending capture or pick with a file the console gives.
package com.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraApp {

    /** The host's part: the intent the app started for a result, and the way an answer reaches the app. */
    public interface Host {
        Intent pending();

        void answer(Intent started, int resultCode, Intent data);
    }

    /** `:camera <file>` writes the file where the capture asked (EXTRA_OUTPUT) and answers OK; `:camera` cancels. */
    public static String camera(Context context, Host host, String args) throws IOException {
        Intent started = host.pending();
        if (started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) {
            return "camera: no capture started";
        }
        if (args.trim().isEmpty()) {
            host.answer(started, Activity.RESULT_CANCELED, null);
            return "camera: cancelled";
        }
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (InputStream in = new FileInputStream(args.trim());
             OutputStream out = context.getContentResolver().openOutputStream(output)) {
            in.transferTo(out);
        }
        host.answer(started, Activity.RESULT_OK, null);
        return "camera: took " + args.trim() + " into " + output;
    }

    /** `:pick <file>` answers the pick with the file's uri; `:pick` cancels. */
    public static String pick(Host host, String args) {
        Intent started = host.pending();
        if (started == null || !Intent.ACTION_PICK.equals(started.getAction())) {
            return "picker: no pick started";
        }
        if (args.trim().isEmpty()) {
            host.answer(started, Activity.RESULT_CANCELED, null);
            return "picker: cancelled";
        }
        Uri picked = Uri.fromFile(new File(args.trim()));
        host.answer(started, Activity.RESULT_OK, new Intent().setData(picked));
        return "picker: picked " + picked;
    }
}
