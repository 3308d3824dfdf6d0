/*
 * A horizontal-style progress bar with a fixed maximum of 100, set either from a fraction or from
 * a whole value.
 */
package com.alipay.zoloz.zface.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The ring around the face showing the current action's progress (0..1).
 */
public class RoundProgressBar extends ProgressBar {

    public RoundProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so setProgress values are drawn, and
        // setMax(100) makes one unit one percent.
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
        setMax(100);
    }

    public void showProgress(float progress) {
        // The fraction is scaled to 100 and rounded, so 0.374 becomes 37 and 0.375 becomes 38;
        // setProgress clamps the result to 0..100.
        setProgress(Math.round(progress * 100));
    }

    /**
     * Moves to the given value (of 100) after the given delay in milliseconds, or at once.
     */
    public void showProgress(final int progress, int delayMillis, boolean immediately) {
        if (immediately || delayMillis <= 0) {
            setProgress(progress);
        } else {
            // The delayed set is posted to this view's queue, so it runs on the UI thread, and a
            // later call does not cancel one that is still pending.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgress(progress);
                }
            }, delayMillis);
        }
    }
}
