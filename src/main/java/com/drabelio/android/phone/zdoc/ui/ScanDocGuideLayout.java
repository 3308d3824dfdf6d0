/*
 * Shows an animated hint image over the scan preview that tells the user how to present a
 * document. On page 0 the image slides in horizontally; on any other page a front and a back image
 * play the loaded flip animator sets. showDocGuideAnim is the entry point: it records the page,
 * caches the two animator sets on first use, and hands off to one of two start methods, each gated
 * by an R2 boolean. setGuideImgLocation sizes and places the image layout before either animation
 * runs. Both animations share the count field, so each plays three times and then hides the
 * images; hiddenAnim hides them early when detection results arrive.
 */
package com.drabelio.android.phone.zdoc.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drabelio.android.phone.zdoc.fancy.R2;
import com.drabelio.builder.R;

public class ScanDocGuideLayout extends FrameLayout {

    /**
     * -1 means no page has been shown yet, so the first showDocGuideAnim call is never skipped as
     * a repeat.
     */
    private int lastPageNo = -1;
    /**
     * Last result of hiddenAnim, so it acts only when the hidden state changes.
     */
    private boolean lastHidden = false;
    /**
     * Run counter shared by both animations; it starts at 1 and is reset to 1 after the third run
     * hides the images.
     */
    private int count = 1;
    /**
     * Set by showDocGuideAnim before setGuideImgLocation reads it to place the image vertically.
     */
    private float mFrameLocation;
    private AnimatorSet mFrontRightOutSet;
    private AnimatorSet mBackInSet;
    private ImageView mGuideImgFront;
    private ImageView mGuideImgBack;
    private View mGuideImgLayout;

    public ScanDocGuideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanDocGuideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public ScanDocGuideLayout(Context context) {
        this(context, null);
    }

    /**
     * With attachToRoot true, inflate returns the root, so mGuideImgLayout is this view itself and
     * the two images are looked up inside it.
     */
    private void initLayout() {
        mGuideImgLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_zdoc_guide_flip_images, this, true);
        mGuideImgFront = mGuideImgLayout.findViewById(R.id.guideFront);
        mGuideImgBack = mGuideImgLayout.findViewById(R.id.guideBack);
    }

    /**
     * frameLocation is the frame's vertical centre as a fraction of the parent height, for example
     * 0.5 for the middle.
     */
    public void showDocGuideAnim(int docPageNo, float frameLocation) {
        // Repeating the same page number leaves any running guide untouched.
        if (lastPageNo == docPageNo) {
            return;
        }
        // Both sets are loaded together, so mBackInSet is non-null whenever mFrontRightOutSet is.
        if (mFrontRightOutSet == null) {
            mFrontRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.zodc_guide_front_anim_out);
            mBackInSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.zodc_guide_back_anim_in);
        }
        mFrameLocation = frameLocation;
        // Page 0 gets the slide-in guide; any other page gets the flip guide.
        if (docPageNo == 0) {
            startDocTransformGuide();
        } else {
            startDocFlipGuide();
        }
        lastPageNo = docPageNo;
    }

    /**
     * Makes the view and front image visible, hides the back image, sizes mGuideImgLayout (this
     * view) to 70% of the parent width with a fixed aspect factor, and centres it vertically on
     * mFrameLocation. The returned Point is a pair, not a position: x is the slide's start
     * translation and y its end translation. Example: parent 1000 x 2000 at location 0.5 gives
     * width 700, height 441, topMargin 1000 - 220 = 780, and Point (700, 150) in left-to-right
     * layout.
     */
    private Point setGuideImgLocation() {
        setVisibility(View.VISIBLE);
        int parentHeight;
        int parentWidth;
        ViewParent parent = getParent();
        // Falls back to the screen size when there is no View parent yet.
        if (parent instanceof View) {
            parentHeight = ((View) parent).getHeight();
            parentWidth = ((View) parent).getWidth();
        } else {
            parentHeight = getResources().getDisplayMetrics().heightPixels;
            parentWidth = getResources().getDisplayMetrics().widthPixels;
        }
        int width = (int) (parentWidth * 0.7f);
        int height = (int) (width * 0.63084114f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.topMargin = (int) (mFrameLocation * parentHeight - height / 2);
        // With the slide enabled the start margin stays 0, and the slide's end translation of
        // (parentWidth - width) / 2 does the centring instead.
        if (!R2.bool.zdoc_scan_guide_anim()) {
            params.setMarginStart((parentWidth - width) / 2);
        }
        mGuideImgLayout.setLayoutParams(params);
        mGuideImgLayout.setVisibility(View.VISIBLE);
        mGuideImgFront.setVisibility(View.VISIBLE);
        mGuideImgBack.setVisibility(View.INVISIBLE);
        // In right-to-left layout both values are negated, so the image slides in from the other
        // side.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return new Point(-width, -(parentWidth - width) / 2);
        }
        return new Point(width, (parentWidth - width) / 2);
    }

    private void startDocTransformGuide() {
        if (!R2.bool.zdoc_scan_guide_anim()) {
            return;
        }
        Point point = setGuideImgLocation();
        float startX = point.x; //RTL模式下-startX
        float endX = point.y;
        // Animates translationX from the image width to the centring offset, for example from 700
        // to 150, over one second.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(mGuideImgLayout, "translationX", startX, endX);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // After each run it waits 800 ms and replays the same animator; since count starts
                // at 1 it plays three times, then hides the layout and resets count.
                mGuideImgLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (count >= 3) {
                            mGuideImgLayout.setVisibility(View.INVISIBLE);
                            count = 1;
                        } else {
                            animation.start();
                            count++;
                        }
                    }
                }, 800);
            }
        });
        animator.start();
    }

    private void startDocFlipGuide() {
        if (!R2.bool.zdoc_scan_flip_anim()) {
            return;
        }
        setGuideImgLocation();
        // A large camera distance scaled by density, for example 48000 at density 3, keeps the 3D
        // flip from looking distorted.
        float distance = 8000 * 2 * getResources().getDisplayMetrics().density;
        mGuideImgLayout.setCameraDistance(distance);
        mGuideImgFront.setCameraDistance(distance);
        mGuideImgBack.setCameraDistance(distance);
        mGuideImgFront.setVisibility(View.VISIBLE);
        mGuideImgBack.setVisibility(View.VISIBLE);
        // The sets are cached across calls, so they are retargeted at the current image views on
        // each call.
        mFrontRightOutSet.setTarget(mGuideImgFront);
        mBackInSet.setTarget(mGuideImgBack);
        // The cached set keeps only the end listener added below, not one from each earlier call.
        mFrontRightOutSet.removeAllListeners();
        mFrontRightOutSet.start();
        mBackInSet.start();

        // Attached after start and fires when the front set ends; it then waits 500 ms and
        // restarts both sets together until count reaches 3.
        mFrontRightOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mGuideImgLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (count >= 3) {
                            mGuideImgLayout.setVisibility(View.INVISIBLE);
                            count = 1;
                        } else {
                            mFrontRightOutSet.start();
                            mBackInSet.start();
                            count++;
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * On page 0 either detection hides the guide; on other pages only mimicsDetected does. Work
     * happens only when the hidden state changes, and a change back to not hidden just records the
     * flag without showing the images again.
     */
    public void hiddenAnim(boolean cardDetected, boolean mimicsDetected) {
        boolean hidden = mimicsDetected;
        if (lastPageNo == 0) {
            hidden = (cardDetected || mimicsDetected);
        }
        if (lastHidden == hidden) {
            return;
        }
        if (hidden) {
            mGuideImgLayout.setVisibility(View.INVISIBLE);
        }
        lastHidden = hidden;
    }
}
