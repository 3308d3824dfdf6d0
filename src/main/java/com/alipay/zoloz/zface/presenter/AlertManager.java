/*
 * Builds the error dialog's data for a given alert type. Every dialog gets the exit text. Timeout
 * and willing failure add a retry text and their own codes. Any other type, including
 * ALERT_SYSTEM_ERROR and unknown values, falls to the system error dialog with no retry.
 */
package com.alipay.zoloz.zface.presenter;

import android.content.Context;

import com.alipay.mobile.security.bio.constants.CodeConstants;
import com.alipay.zoloz.zface.beans.AlertData;
import com.drabelio.builder.R;

/**
 * The error dialogs of the face screen by type, with the result each one ends with.
 */
public class AlertManager {
    /**
     * Alert types accepted by parseAlertData.
     */
    public static final int ALERT_TIMEOUT = 1;
    public static final int ALERT_SYSTEM_ERROR = 2;
    public static final int ALERT_WILLING_FAIL = 8;

    /**
     * Result codes the flow ends with; parseAlertData uses the last three.
     */
    public static final int RESULT_SUCCESS = 1000;
    public static final int RESULT_USER_QUIT = 301;
    public static final int RESULT_TIMEOUT = 302;
    public static final int RESULT_WILLING_FAIL = 303;
    public static final int RESULT_SYSTEM_ERROR = 205;

    private final Context context;

    public AlertManager(Context context) {
        this.context = context;
    }

    /**
     * Timeout and a failed willing verification can be retried; a system error only exits.
     */
    public AlertData parseAlertData(int alertType) {
        AlertData data = new AlertData();
        data.alertType = alertType;
        data.exitText = context.getString(R.string.zface_alert_exit);
        switch (alertType) {
            case ALERT_TIMEOUT:
                data.title = context.getString(R.string.zface_alert_timeout_title);
                data.message = context.getString(R.string.zface_alert_timeout_msg);
                data.retryText = context.getString(R.string.zface_alert_retry);
                data.resultCode = RESULT_TIMEOUT;
                data.subCode = CodeConstants.OVER_TIME;
                break;
            case ALERT_WILLING_FAIL:
                data.title = context.getString(R.string.zface_alert_willing_fail_title);
                data.message = context.getString(R.string.zface_alert_willing_fail_msg);
                data.retryText = context.getString(R.string.zface_alert_retry);
                data.resultCode = RESULT_WILLING_FAIL;
                data.subCode = CodeConstants.WILLING_VERIFY_FAIL;
                break;
            // Catches every type not listed above, so an unknown value never yields an empty
            // dialog.
            default:
                data.title = context.getString(R.string.zface_alert_system_title);
                data.message = context.getString(R.string.zface_alert_system_msg);
                data.resultCode = RESULT_SYSTEM_ERROR;
                data.subCode = CodeConstants.SYSTEM_EXC;
                break;
        }
        return data;
    }
}
