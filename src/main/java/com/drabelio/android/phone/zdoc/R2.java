/*
 * Looks up two color resources through the current application on every call, instead of holding a
 * Context. getColor is given a null theme, so no theme attributes are applied.
 */
package com.drabelio.android.phone.zdoc;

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

    public static final class color {
        public static int zdoc_submit_bg() {
            return res().getColor(R.color.zdoc_submit_bg, null);
        }

        public static int zdoc_submit_border_color() {
            return res().getColor(R.color.zdoc_submit_border_color, null);
        }
    }
}
