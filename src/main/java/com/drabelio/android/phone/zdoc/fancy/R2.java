/*
 * Reads two boolean resources through the current application on every call, without keeping a
 * Context. Each getter returns whatever the resources hold at that moment.
 */
package com.drabelio.android.phone.zdoc.fancy;

import android.app.ActivityThread;
import android.content.res.Resources;

import com.drabelio.builder.R;

/**
 * Resource values read at call time from the running application's resources.
 */
public final class R2 {

    private static Resources res() {
        return ActivityThread.currentApplication().getResources();
    }

    public static final class bool {
        public static boolean zdoc_scan_guide_anim() {
            return res().getBoolean(R.bool.zdoc_scan_guide_anim);
        }

        public static boolean zdoc_scan_flip_anim() {
            return res().getBoolean(R.bool.zdoc_scan_flip_anim);
        }
    }
}
