/*
 * Shows one example image in a horizontal layout, chosen between a standard frame image and a
 * passport frame image. setImgUrlList stores the first URL as the standard image and the second as
 * the passport image, and switch2Passport picks which one is shown; both then call refreshImgs,
 * which replaces the layout's children with a single ImageView filled by a LoadImageTask. The size
 * and centring of that view come from buildImageViewParam, which setMarginAndHeight also reapplies
 * to children already in the layout.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alipay.mobile.security.bio.utils.DisplayUtil;
import com.drabelio.android.phone.zdoc.ui.ExampleImgListView;
import com.drabelio.android.phone.zdoc.utils.LocationTools;
import com.drabelio.builder.R;

import java.util.List;

public class AutoClassifyExampleImgView extends ExampleImgListView {

    /**
     * Selects which stored URL refreshImgs uses; false means the standard frame image.
     */
    private boolean showPassportExample = false;
    /**
     * Both URLs stay null until setImgUrlList supplies enough entries, and a null URL makes
     * refreshImgs leave the layout as it is.
     */
    private String standardFrameImage = null;
    private String passportFrameImage = null;

    public AutoClassifyExampleImgView(Context context) {
        super(context);
    }

    public AutoClassifyExampleImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoClassifyExampleImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isShowPassportExample() {
        return showPassportExample;
    }



    @Override
    public void setImgUrlList(List<String> imageURLs) {
        // A list of size 1 leaves the passport URL as it was. An empty or null list changes
        // neither URL, and refreshImgs still runs.
        if (imageURLs != null) {
            if (imageURLs.size() >= 2) {
                passportFrameImage = imageURLs.get(1);
            }
            if (imageURLs.size() > 0) {
                standardFrameImage = imageURLs.get(0);
            }
        }
        refreshImgs();
    }


    /**
     * isPassport must not be null, because unboxing it into the primitive field would throw.
     */
    public void switch2Passport(Boolean isPassport) {
        this.showPassportExample = isPassport;
        refreshImgs();
    }

    @Override
    public void setMarginAndHeight(int margin, int height) {
        super.setMarginAndHeight(margin, height);
        // Each child already in the layout gets fresh params from buildImageViewParam.
        LinearLayout linearlayout = findViewById(R.id.linear_layout);
        for (int index = 0; index < linearlayout.getChildCount(); index++) {
            View imgView = linearlayout.getChildAt(index);
            imgView.setLayoutParams(buildImageViewParam());
        }
    }

    @Override
    public void refreshImgs() {
        String url = showPassportExample ? passportFrameImage : standardFrameImage;
        // An invalid URL is handled the same way as null, and the current children are kept.
        if (url == null || !URLUtil.isValidUrl(url)) { //url = null 时，使用图片默认资源
            return;
        }
        LinearLayout linearlayout = findViewById(R.id.linear_layout);
        // Only one image is shown at a time, so the previous children are removed before the new
        // view is added.
        linearlayout.removeAllViews();

        ImageView imgView = new ImageView(getContext());
        // FIT_XY stretches the loaded image to fill the view exactly, ignoring its aspect ratio.
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        LoadImageTask loadImageTask = new LoadImageTask(getContext(), imgView);
        loadImageTask.execute(url);
        linearlayout.addView(imgView, buildImageViewParam());
    }



    /**
     * Height is exampleImageHeight and width is height divided by the standard frame ratio. Equal
     * side margins centre the view on the screen width. For example, height 300 with ratio 0.6
     * gives width 500, and on a 1080-wide screen each margin is 290.
     */
    private LinearLayout.LayoutParams buildImageViewParam() {
        int autoClassifyImageViewHeight =  this.exampleImageHeight;
        int autoClassifyImageViewWidth = (int) (autoClassifyImageViewHeight / LocationTools.getStandartFrameRatio());

        int screenWidth = DisplayUtil.getScreenMetrics(getContext()).x;
        int sideMargin = (screenWidth - autoClassifyImageViewWidth) / 2;

        LinearLayout.LayoutParams autoClassifyImageViewParam = new LinearLayout.LayoutParams(autoClassifyImageViewWidth, autoClassifyImageViewHeight);
        autoClassifyImageViewParam.leftMargin = sideMargin;
        autoClassifyImageViewParam.rightMargin = sideMargin;
        autoClassifyImageViewParam.topMargin = this.exampleImageTopMargin;
        return autoClassifyImageViewParam;
    }
}
