/*
 * Scan message view that inflates the auto-classify layout and forwards passport or document
 * switching to the AutoClassifyExampleImgView found in it.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import android.content.Context;
import android.util.AttributeSet;

import com.drabelio.android.phone.zdoc.ui.ScanMessageViewLite;
import com.drabelio.builder.R;

public class AutoClassifyScanMessageViewLite extends ScanMessageViewLite {

    private AutoClassifyExampleImgView mAutoClassifyExampleImgView;

    public AutoClassifyScanMessageViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_scan_message_auto_classify;
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // The view with this id must be an AutoClassifyExampleImgView or the cast throws. Both
        // public methods below depend on this lookup having run.
        mAutoClassifyExampleImgView = (AutoClassifyExampleImgView) findViewById(R.id.horizontal_scroll_view);
    }

    public void onAutoClassifyResultPassport(Boolean isPassport) {
        mAutoClassifyExampleImgView.switch2Passport(isPassport);
    }

    public boolean isShowPassportExample() {
        return mAutoClassifyExampleImgView.isShowPassportExample();
    }
}
