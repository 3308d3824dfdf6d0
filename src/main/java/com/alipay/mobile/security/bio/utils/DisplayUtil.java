/*
 * Converts density-independent sizes to pixels for layout code.
 */
package com.alipay.mobile.security.bio.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the value. For example, 10 dp at density 2.75 is
        // 27.5, plus 0.5 is 28.0, so the result is 28 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
