/*
 * Checks that three drawables HotReloadLiteDrawable builds in code get the expected fill and
 * stroke colours, a 1 px stroke and a 60 px corner radius on an xxhdpi screen. The stroke colour
 * and width are read through Robolectric's GradientDrawable shadow, because the public
 * GradientDrawable API has no getters for them.
 */
package com.drabelio.android.phone.zdoc.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xxhdpi")
public class HotReloadLiteDrawableTest {

    @Test
    public void drawablesTakeTheirColours() {
        Application app = RuntimeEnvironment.getApplication();
        GradientDrawable[] drawables = {(GradientDrawable) HotReloadLiteDrawable.zdoc_scan_x_bg(app),
                (GradientDrawable) HotReloadLiteDrawable.zdoc_confirm_bg(app), (GradientDrawable) HotReloadLiteDrawable.zdoc_scan_confirm_bg(app)};
        // Each row holds the fill colour and then the stroke colour, as ARGB ints, in the same
        // order as the drawables array.
        int[][] colours = {{0x4DFFFFFF, 0xFFFFFFFF}, {0xFF1677FF, 0xFF0050B3}, {0xFF00B578, 0xFF008C5E}};
        for (int i = 0; i < drawables.length; i++) {
            // getColor returns a ColorStateList; its default colour is the plain fill.
            assertEquals(colours[i][0], drawables[i].getColor().getDefaultColor());
            assertEquals(colours[i][1], shadowOf(drawables[i]).getStrokeColor());
            assertEquals(1, shadowOf(drawables[i]).getStrokeWidth());
            assertEquals(60f, drawables[i].getCornerRadius(), 0f);
        }
    }
}
