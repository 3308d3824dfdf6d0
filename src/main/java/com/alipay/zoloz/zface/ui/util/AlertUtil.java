/*
 * Builds the face screen's dialogs on the activity they report back to. Every dialog is
 * non-cancelable, so neither back nor an outside touch closes it and the user must press a button.
 * The system-error helpers start from the presenter's system-error alert data, add their own
 * message and, when given, a sub code, then show it through alert.
 */
package com.alipay.zoloz.zface.ui.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alipay.zoloz.zface.beans.AlertData;
import com.alipay.zoloz.zface.presenter.AlertManager;
import com.alipay.zoloz.zface.ui.ZFaceActivity;
import com.drabelio.builder.R;

/**
 * The face screen's dialogs. Exit ends the screen with the alert's result; retry starts the
 * capture again.
 */
public class AlertUtil {
    /**
     * The activity the dialogs are shown on and whose sendResponse, finish and retry the buttons
     * call.
     */
    private final ZFaceActivity activity;

    public AlertUtil(ZFaceActivity activity) {
        this.activity = activity;
    }

    public void alert(final AlertData alertData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(alertData.title)
            .setMessage(alertData.message)
            .setCancelable(false)
            .setNegativeButton(alertData.exitText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.sendResponse(alertData.resultCode, alertData.subCode);
                    activity.finish();
                }
            });
        // Retry is offered only when the alert data allows it; otherwise exit is the only button.
        if (alertData.canRetry()) {
            builder.setPositiveButton(alertData.retryText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Retries with type 0 and sends no response, so the screen stays open for a
                    // new capture.
                    activity.retry(0);
                }
            });
        }
        builder.show();
    }

    private void alertSystemError(String subCode, int messageId) {
        AlertData data = activity.getZFacePresenter().mAlertManager.parseAlertData(AlertManager.ALERT_SYSTEM_ERROR);
        data.message = activity.getString(messageId);
        // A null subCode keeps the sub code that came with the system-error alert data.
        if (subCode != null) {
            data.subCode = subCode;
        }
        alert(data);
    }

    public void alertForegroundServiceFailed() {
        alertSystemError(null, R.string.zface_alert_permission_msg);
    }

    public void alertMediaProjectionFailed() {
        alertSystemError(null, R.string.zface_alert_permission_msg);
    }

    public void alertSystemNotSupport(String zcode) {
        alertSystemError(zcode, R.string.zface_alert_not_support_msg);
    }

    public void alertTTSFailed() {
        alertSystemError(null, R.string.zface_alert_tts_msg);
    }

    /**
     * This dialog takes its texts straight from resources, has no retry button, and leaves the
     * exit action to the caller's listener.
     */
    public void alertRecordPermissionFailed(DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.zface_alert_system_title)
            .setMessage(R.string.zface_alert_permission_msg)
            .setCancelable(false)
            .setNegativeButton(R.string.zface_alert_exit, callback)
            .show();
    }
}
