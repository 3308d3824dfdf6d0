/*
 * Draws the capture-frame mask for a paper permit: a rounded-rectangle cover, four straight edge
 * lines and twelve corner points, all taken from mCaptureRect. calcCaptureRect builds that
 * rectangle from the width and the paper frame ratio, centres it vertically, and moves it up when
 * its bottom plus getInvisibleHeight would run past the view's height. calcCornerPoints,
 * createLinePath and getTipsBottomMargin compute mCaptureRect if it is still null, while
 * createCoverPath expects it to be set already. Each constructor calls initCorner after the base
 * constructor to set the colours and a rounded corner paint.
 */
package com.drabelio.android.phone.zdoc.ui;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alipay.mobile.security.bio.utils.DisplayUtil;
import com.drabelio.android.phone.zdoc.R2;
import com.drabelio.android.phone.zdoc.utils.LocationTools;

import java.util.List;

public class ScanPaperPermitMaskView extends BaseLiteMaskView {

    public ScanPaperPermitMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCorner();
    }

    public ScanPaperPermitMaskView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initCorner();
    }

    /**
     * The corner paint strokes 7 dp lines whose corners are rounded with the same 13 dp radius as
     * the cover path; both values are converted to pixels for the current density.
     */
    @Override
    protected void initCorner() {
        cornerHighLightColor = R2.color.zdoc_line_aligned_color();
        cornerNormalColor = R2.color.zdoc_line_cornor_color();
        lineHighLightColor = R2.color.zdoc_line_aligned_color();
        lineNormalColor = R2.color.zdoc_line_color();
        faceHintColor = cornerNormalColor;
        mCornerPaint = new Paint(Paint.DITHER_FLAG);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(cornerNormalColor);
        mCornerPaint.setAntiAlias(true);
        float strokeWidth = DisplayUtil.dip2px(getContext(), getCornerStokeWidth());
        float radius = DisplayUtil.dip2px(getContext(), cornerRadiusDp);

        mCornerPaint.setStrokeWidth(strokeWidth);
        CornerPathEffect style = new CornerPathEffect(radius);
        mCornerPaint.setPathEffect(style);
    }

    @Override
    public int getTipsBottomMargin() {
        if (mCaptureRect == null) {
            mCaptureRect = calcCaptureRect(getWidth(), getHeight());
        }
        return (int)(getHeight() - mCaptureRect.top);
    }

    @Override
    protected List<AbsMaskDrawer> getCoverDrawer(int width, int height) {
        CoverMaskDrawer coverMaskDrawer = new CoverMaskDrawer(createCoverPath());
        return toList(coverMaskDrawer);
    }

    /**
     * In dp; initCorner and the cover path both convert it to pixels.
     */
    private final int cornerRadiusDp = 13;

    private Path createCoverPath() {
        Path coverPath = new Path();
        float radius = DisplayUtil.dip2px(getContext(), cornerRadiusDp);
        // A counter-clockwise round rect whose corner radius matches the corner paint's rounding.
        coverPath.addRoundRect(mCaptureRect, radius, radius, Path.Direction.CCW);
        return coverPath;
    }

    @Override
    protected List<AbsMaskDrawer> getFrameDrawer(int width, int height) {
        FrameMaskDrawer frameMaskDrawer = new FrameMaskDrawer(createLinePath());
        return toList(frameMaskDrawer);
    }

    @Override
    protected List<AbsMaskDrawer> getCornerDrawer() {
        return super.getCornerDrawer();
    }

    /**
     * Fills 24 floats, three points per corner: each triple runs from cornerLength along one edge,
     * to the corner, to cornerLength along the next edge, going clockwise from the top-left
     * corner.
     */
    @Override
    protected void calcCornerPoints(int cornerLength) {
        if (mCaptureRect == null) {
            mCaptureRect = calcCaptureRect(getWidth(), getHeight());
        }
        rectCornerPoints = new float[]{
                mCaptureRect.left, mCaptureRect.top + cornerLength,
                mCaptureRect.left, mCaptureRect.top,
                mCaptureRect.left + cornerLength, mCaptureRect.top,
                mCaptureRect.right - cornerLength, mCaptureRect.top,
                mCaptureRect.right, mCaptureRect.top,
                mCaptureRect.right, mCaptureRect.top + cornerLength,
                mCaptureRect.right, mCaptureRect.bottom - cornerLength,
                mCaptureRect.right, mCaptureRect.bottom,
                mCaptureRect.right - cornerLength, mCaptureRect.bottom,
                mCaptureRect.left + cornerLength, mCaptureRect.bottom,
                mCaptureRect.left, mCaptureRect.bottom,
                mCaptureRect.left, mCaptureRect.bottom - cornerLength
        };
    }

    /**
     * Builds the four sides as separate subpaths, each shortened by getCornerWidth() dp at both
     * ends, going clockwise from the top edge.
     */
    private Path createLinePath() {
        if (mCaptureRect == null) {
            mCaptureRect = calcCaptureRect(getWidth(), getHeight());
        }
        Path linePath = new Path();
        int padding = DisplayUtil.dip2px(getContext(), getCornerWidth());
        linePath.moveTo(mCaptureRect.left + padding, mCaptureRect.top);
        linePath.lineTo(mCaptureRect.right - padding, mCaptureRect.top);

        linePath.moveTo(mCaptureRect.right, mCaptureRect.top + padding);
        linePath.lineTo(mCaptureRect.right, mCaptureRect.bottom - padding);

        linePath.moveTo(mCaptureRect.right - padding, mCaptureRect.bottom);
        linePath.lineTo(mCaptureRect.left + padding, mCaptureRect.bottom);

        linePath.moveTo(mCaptureRect.left, mCaptureRect.bottom - padding);
        linePath.lineTo(mCaptureRect.left, mCaptureRect.top + padding);
        return linePath;
    }

    @Override
    protected RectF calcCaptureRect(int parentW, int parentH) {
        int paddingLeft = DisplayUtil.dip2px(getContext(), 11);
        int paddingRight = DisplayUtil.dip2px(getContext(), 11);
        int width = parentW - paddingLeft - paddingRight;
        int height = (int) (width * LocationTools.getPaperFrameRatio());
        int paddingTop = (int) (parentH * 0.5 - height / 2);
        int frameBottom = height + paddingTop;
        int invisibleHeight = getInvisibleHeight();
        // Checked against this view's own height, not parentH. Example: a height of 1400 centred
        // in 2000 gives top 300 and bottom 1700; an invisible height of 400 makes diff 100, so the
        // frame moves to 200-1600 with its height unchanged, and the width is recomputed from that
        // height and recentred horizontally.
        if (frameBottom + invisibleHeight > this.getHeight()) {
            int diff = frameBottom + invisibleHeight - getHeight();
            paddingTop -= diff;
            frameBottom -= diff;
            height = frameBottom - paddingTop;
            width = (int) (height / LocationTools.getPaperFrameRatio());
            paddingLeft = (int) ((getWidth() - width) / 2.0f);
        }
        return new RectF(paddingLeft, paddingTop, paddingLeft + width, frameBottom);
    }

    @Override
    protected int getCornerStokeWidth() {
        return 7;
    }

    @Override
    protected int getCornerWidth() {
        return 35;
    }

    @Override
    protected int getStokeWidth() {
        return 3;
    }
}
