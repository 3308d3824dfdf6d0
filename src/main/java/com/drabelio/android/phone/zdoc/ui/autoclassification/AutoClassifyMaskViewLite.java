/*
 * Draws the capture-frame mask for auto-classification scanning in two styles. The document style
 * is a rounded rectangle, and the passport style adds a semi-transparent white band over the lower
 * quarter with a line across it. The show methods build drawer lists from paths based on
 * mCaptureRect and then invalidate, and getCoverDrawer and getFrameDrawer hand those lists to the
 * base class. init posts work so the capture rect is computed from the view's size and the
 * document style is shown first. Line-colour changes are ignored and the animation delta is fixed
 * at zero.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.drabelio.android.phone.zdoc.ui.BaseMaskView;
import com.drabelio.android.phone.zdoc.ui.ScanLiteMaskView;
import com.drabelio.builder.R;

import java.util.Collections;
import java.util.List;

public class AutoClassifyMaskViewLite extends ScanLiteMaskView {


    /**
     * Used for all eight values of BOTTOM_RADII, so every corner gets the same x and y radius of
     * 7.
     */
    public static final float ROUND_CORNER = 7f;

    public static final float[] BOTTOM_RADII = new float[]{ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER};

    public AutoClassifyMaskViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The frame colour is set once here, since setLineColor is overridden to do nothing.
        mFramePaint.setColor(lineNormalColor);
        init();

    }

    public AutoClassifyMaskViewLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFramePaint.setColor(lineNormalColor);
        init();

    }


    private void init() {
        // Posting defers the work to a later turn of the UI thread's queue, when getWidth and
        // getHeight can reflect the laid-out size. Until it runs, both drawer lists are empty, so
        // nothing is drawn from them.
        post(new Runnable() {
            @Override
            public void run() {
                // calcCornerPoints may already have computed mCaptureRect, in which case it is
                // reused.
                if (mCaptureRect == null) {
                    mCaptureRect = calcCaptureRect(getWidth(), getHeight());
                }
                // show document frame
                showDocStyleFrame();
            }
        });
    }

    /**
     * Empty lists let the base class draw before init's posted task has run without any cover or
     * frame.
     */
    private List<BaseMaskView.AbsMaskDrawer> coverMaskDrawerList = Collections.emptyList();
    private List<BaseMaskView.AbsMaskDrawer> frameDrawerList = Collections.emptyList();


    public void showDocStyleFrame() {
        // Requires mCaptureRect to be set; init ensures this before its first call.
        coverMaskDrawerList = toList(new CoverMaskDrawer(createPath()));
        frameDrawerList = toList(new FrameMaskDrawer(createPath()));
        invalidate();
    }

    public void showPassportStyleFrame() {
        // The cover keeps the full rounded shape and adds the white band. The frame list is
        // replaced by the outline with the split line.
        MRZMarkDrawer mrzMarkDrawer = new MRZMarkDrawer(createWhiteCoverPath());
        coverMaskDrawerList = toList(new CoverMaskDrawer(createPath()), mrzMarkDrawer);

        FrameMaskDrawer mrzFrameDrawer = new FrameMaskDrawer(createMRZFramePath());
        frameDrawerList = toList(mrzFrameDrawer);

        invalidate();
    }



    /**
     * Fills only the inside of its path with the semi-transparent white colour. save and restore
     * undo the clip so later drawing is not limited to the band.
     */
    private class MRZMarkDrawer extends BaseMaskView.AbsMaskDrawer {

        public MRZMarkDrawer(Path drawerPath) {
            super(drawerPath);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.save();
            canvas.clipPath(mPath, Region.Op.INTERSECT);
            canvas.drawColor(ContextCompat.getColor(AutoClassifyMaskViewLite.this.getContext(), R.color.z_white_50));

            canvas.restore();
        }
    }


    /**
     * The size arguments are ignored; the lists come from whichever show method ran last.
     */
    @Override
    protected List<BaseMaskView.AbsMaskDrawer> getCoverDrawer(int width, int height) {
        return coverMaskDrawerList;
    }

    @Override
    protected List<BaseMaskView.AbsMaskDrawer> getFrameDrawer(int width, int height) {
        return frameDrawerList;
    }


    @Override
    public void setLineColor(int colorResId) {
        // do not change color
    }

    @Override
    protected int calcAnimDelta() {
        return 0; // no scan line anim
    }

    @Override
    protected int getLineWidth() {
        return 5;
    }

    @Override
    protected int getStokeWidth() {
        return 3;
    }

    /**
     * Builds twelve points, three per corner, forming L-shaped marks: one point delta along an
     * edge, the corner itself, and one point delta along the other edge. With left 100, top 200
     * and delta 40, the top-left mark is (100,240), (100,200), (140,200).
     */
    @Override
    protected void calcCornerPoints(int delta) {
        if (mCaptureRect == null) {
            mCaptureRect = calcCaptureRect(getWidth(), getHeight());
        }
        rectCornerPoints = new float[]{
                mCaptureRect.left,             mCaptureRect.top + delta,                 // corner TL
                mCaptureRect.left,             mCaptureRect.top,                         // corner TL
                mCaptureRect.left + delta,     mCaptureRect.top,                         // corner TL

                mCaptureRect.right - delta,    mCaptureRect.top,                         // corner TR
                mCaptureRect.right,            mCaptureRect.top,                         // corner TR
                mCaptureRect.right,            mCaptureRect.top + delta,                 // corner TR

                mCaptureRect.right,            mCaptureRect.bottom - delta,              // corner BR
                mCaptureRect.right,            mCaptureRect.bottom,                      // corner BR
                mCaptureRect.right - delta,    mCaptureRect.bottom,                      // corner BR

                mCaptureRect.left + delta,     mCaptureRect.bottom,                      // corner BL
                mCaptureRect.left,             mCaptureRect.bottom,                      // corner BL
                mCaptureRect.left,             mCaptureRect.bottom - delta,              // corner BL
        };
    }

    /**
     * The band runs from 75% of the frame height down to the bottom. With top 200 and height 400,
     * it covers y 500 to 600.
     */
    private Path createWhiteCoverPath() {
        RectF rectF = new RectF(mCaptureRect);
        rectF.top = mCaptureRect.top + mCaptureRect.height() * 0.75f;
        Path path = new Path();
        path.addRoundRect(rectF, BOTTOM_RADII, Path.Direction.CCW);
        return path;
    }

    /**
     * The split line sits at the same 75% height as the white band, so the line marks the band's
     * top edge within the rounded outline.
     */
    private Path createMRZFramePath() {
        Path path = new Path();
        float splitLineY = mCaptureRect.top + mCaptureRect.height() * 0.75f;
        path.moveTo(mCaptureRect.left, splitLineY);
        path.lineTo(mCaptureRect.right, splitLineY);
        path.addRoundRect(mCaptureRect, BOTTOM_RADII, Path.Direction.CCW);
        return path;
    }



    private Path createPath() {
        Path path = new Path();
        path.addRoundRect(mCaptureRect, BOTTOM_RADII, Path.Direction.CCW);
        return path;
    }
}
