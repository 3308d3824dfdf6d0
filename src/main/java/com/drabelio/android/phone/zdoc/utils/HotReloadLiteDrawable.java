/*
 * Builds rounded button backgrounds in code. Each method returns a new GradientDrawable with a
 * fill colour and a border colour from R2 accessors, and a corner radius of 20 dp converted to
 * pixels. zdoc_confirm_bg reads its colours from the R2 in another package than the other two
 * methods.
 */
package com.drabelio.android.phone.zdoc.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.drabelio.android.phone.zdoc.scan.lite.R2;

public class HotReloadLiteDrawable {
    public static Drawable zdoc_scan_x_bg(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(R2.color.zdoc_scan_retake_bg());
        // The stroke width of 1 is in raw pixels and is not scaled by density.
        drawable.setStroke(1, R2.color.zdoc_scan_retake_border_color());
        // Density converts dp to pixels: at density 3 the corner radius is 60 px.
        float density = context.getResources().getDisplayMetrics().density;
        drawable.setCornerRadius(20.f*density);
        return drawable;
    }

    public static Drawable zdoc_confirm_bg(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(com.drabelio.android.phone.zdoc.R2.color.zdoc_submit_bg());
        drawable.setStroke(1, com.drabelio.android.phone.zdoc.R2.color.zdoc_submit_border_color());
        float density = context.getResources().getDisplayMetrics().density;
        drawable.setCornerRadius(20.f*density);
        return drawable;
    }
    public static Drawable zdoc_scan_confirm_bg(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(R2.color.zdoc_scan_submit_bg());
        drawable.setStroke(1, R2.color.zdoc_scan_submit_border_color());
        float density = context.getResources().getDisplayMetrics().density;
        drawable.setCornerRadius(20.f*density);
        return drawable;
    }
}
