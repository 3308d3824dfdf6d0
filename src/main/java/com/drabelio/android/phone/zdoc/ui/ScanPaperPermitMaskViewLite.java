/*
 * Draws the same capture-frame mask as ScanPaperPermitMaskView, but built on ScanLuxuryMaskView: a
 * rounded cover path, four edge lines and twelve corner points, all taken from mCaptureRect. The
 * geometry differs in one place: calcCaptureRect centres the frame at the inherited mFrameLocation
 * fraction of the parent height instead of at half. The constructors here do not call initCorner
 * themselves, and getTipsBottomMargin is not overridden.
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

public class ScanPaperPermitMaskViewLite extends ScanLuxuryMaskView {

    public ScanPaperPermitMaskViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanPaperPermitMaskViewLite(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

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
    protected List<AbsMaskDrawer> getCoverDrawer(int width, int height) {
        CoverMaskDrawer coverMaskDrawer = new CoverMaskDrawer(createCoverPath());
        return toList(coverMaskDrawer);
    }

    /**
     * As a compile-time constant this is inlined, so it reads 13 even when initCorner runs before
     * field initializers. initCorner and the cover path both convert it from dp.
     */
    private final int cornerRadiusDp = 13;

    /**
     * Uses mCaptureRect as it stands, so it must already be set; the radius matches the corner
     * paint's rounding.
     */
    private Path createCoverPath() {
        Path coverPath = new Path();
        float radius = DisplayUtil.dip2px(getContext(), cornerRadiusDp);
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
     * Each side is a separate moveTo and lineTo pair, so no line joins the sides, and each side
     * stops getCornerWidth() dp short of both corners.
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
        // Example: mFrameLocation 0.4 with parentH 2000 and height 600 gives top 800 - 300 = 500.
        int paddingTop = (int) (parentH * mFrameLocation - height / 2);
        int frameBottom = height + paddingTop;
        int invisibleHeight = getInvisibleHeight();
        // Moves the frame up so the frame plus the invisible strip fits inside the view; top and
        // bottom move by the same diff, so the height is kept and the width is recomputed from it
        // and recentred on getWidth().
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
