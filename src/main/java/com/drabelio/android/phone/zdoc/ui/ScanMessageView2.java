/*
 * Message overlay for the scan screen, built on MessageView. It adds a detail tip under the main
 * tip, a bottom bar that stays hidden while scanning, and visibility and colour changes that
 * depend on the scan state. updateUI first lets the base class handle a state and then adjusts the
 * views for the states it lists. updateTipsView replaces the base text with UIFacade's scan
 * message. tipsDetailView is null-checked at every use, since findViewById may not find it in the
 * layout.
 */
package com.drabelio.android.phone.zdoc.ui;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabelio.android.phone.zdoc.R2;
import com.drabelio.builder.R;

public class ScanMessageView2 extends MessageView {
    private Button retakeBtnLabel;
    private Button okBtnLabel;
    private TextView tipsDetailView;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_scan_message_2;
    }

    public ScanMessageView2(Context context, AttributeSet attr) {
        super(context, attr);
        initScan();
    }

    /**
     * Runs after the base constructor, so base views such as mBottomLayout are used here; the
     * bottom bar starts hidden.
     */
    private void initScan() {
        mBottomLayout.setVisibility(GONE);
        tipsDetailView = (TextView) findViewById(R.id.remind_text_hint);
        if (tipsDetailView != null) {
            tipsDetailView.setVisibility(VISIBLE);
        }
        retakeBtnLabel = (Button) findViewById(R.id.btn_X_label);
        okBtnLabel = (Button) findViewById(R.id.zdoc_submit_text);
    }

    @Override
    protected void updateTipsView(int position, String tipMsg, int progress, int color, int bottomMargin, int size) {
        super.updateTipsView(position, tipMsg, progress, color, bottomMargin, size);

        if (tipsDetailView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsDetailView.getLayoutParams();
            // Offsets the detail tip by one main-tip height from the given margin, for example 400
            // - 60 = 340 px; getMeasuredHeight is 0 before the first measure pass.
            params.bottomMargin = bottomMargin - mTipsTextView.getMeasuredHeight();
        }
        // Replaces whatever text the base call set, using the position, progress and
        // passport-classification flag.
        mTipsTextView.setText(UIFacade.getScanMainMessage(getContext(), position, tipMsg, progress, isAutoClassifyPassport()));

    }

    @Override
    protected void updateFooterLayout(int left, int top, int right, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomLayout.getLayoutParams();
        params.height = height;
        mBottomLayout.setLayoutParams(params);
    }

    public void toogleScanView(boolean hide) {
        if (hide) {
            mBottomLayout.setVisibility(GONE);
        } else {
            mBottomLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Holds the caller's RectF itself, not a copy, so later changes to that object show through
     * getFrameRect.
     */
    private RectF frameRect;


    public void setFrameRect(RectF rect) {
        this.frameRect = rect;
    }

    public RectF getFrameRect() {
        return this.frameRect;
    }

    public void updateTipText(String warningMsg) {
        // A null or empty message keeps the current tip text.
        if (!TextUtils.isEmpty(warningMsg)) {
            mTipsTextView.setText(warningMsg);
        }
    }

    @Override
    public void updateUI(UIState enumFrontTipsType, int legalPoint, int totalPoint) {
        super.updateUI(enumFrontTipsType, legalPoint, totalPoint);
        // States not listed here keep whatever the base updateUI set.
        switch (enumFrontTipsType) {
            case UPLOADING:
                if (tipsDetailView != null) {
                    tipsDetailView.setVisibility(VISIBLE);
                }
                mTipsTextView.setVisibility(VISIBLE);
                break;
            case UPLOAD_END_SUCCESS:
                mTipsTextView.setVisibility(VISIBLE);
                break;
            // Confirmation state: shows the bottom bar with the retake and confirm buttons, hides
            // the press and main controls, and switches both tips to the colour and detail text
            // from the lite R2 class.
            case USER_CONFIRM:
                mBottomLayout.setVisibility(VISIBLE);
                mMainTextView.setVisibility(GONE);
                mPressImageView.setVisibility(GONE);
                mRetakePhoto.setVisibility(VISIBLE);
                mConfirmPhoto.setVisibility(VISIBLE);
                // 提交拍照
                mConfirmTextView.setVisibility(GONE);
                mTipsTextView.setVisibility(VISIBLE);
                mCaptureTips.setVisibility(GONE);
                mTipsTextView.setTextColor(com.drabelio.android.phone.zdoc.scan.lite.R2.color.zdoc_scan_frame_tips_color());
                if (tipsDetailView != null) {
                    tipsDetailView.setTextColor(com.drabelio.android.phone.zdoc.scan.lite.R2.color.zdoc_scan_frame_tips_color());
                    tipsDetailView.setText(com.drabelio.android.phone.zdoc.scan.lite.R2.string.zdoc_scan_confirm_detail());
                }
                break;
            // Scanning state: hides the bottom bar and confirm text and restores the scanning
            // colour and detail text from this package's R2.
            case SCANNING:
                mBottomLayout.setVisibility(GONE);
                mConfirmTextView.setVisibility(GONE);
                mTipsTextView.setVisibility(VISIBLE);
                mCaptureTips.setVisibility(VISIBLE);

                if (tipsDetailView != null) {
                    tipsDetailView.setVisibility(VISIBLE);
                }
                mTipsTextView.setTextColor(R2.color.zdoc_frame_tips_color());
                if (tipsDetailView != null) {
                    tipsDetailView.setTextColor(R2.color.zdoc_frame_tips_color());
                    tipsDetailView.setText(R2.string.zdoc_scan_tips_detail());
                }
                break;

        }
    }

    /**
     * Sum of both tips' measured heights; 0 if either view is missing, and 0 in effect before
     * layout.
     */
    public int getTipsHeight() {
        if (mTipsTextView != null && tipsDetailView != null) {
            return mTipsTextView.getMeasuredHeight() + tipsDetailView.getMeasuredHeight();
        }
        return 0;
    }

}
