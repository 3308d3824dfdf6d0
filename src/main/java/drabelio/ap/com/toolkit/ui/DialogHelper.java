/*
 * Holds at most one dialog for an activity in mDialog. Both alert and showProgressDialog first
 * call dismissDialog, then build, show and store the new dialog. isShowing and dismissDialog only
 * read or clear that field. As with any Android dialog, these calls belong on the thread that owns
 * the activity's views.
 */
package drabelio.ap.com.toolkit.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Shows one dialog at a time over an activity: an alert or a progress dialog. A new one replaces
 * the one showing.
 */
public class DialogHelper {

    private final Activity mActivity;

    /**
     * Null before anything is shown and after dismissDialog. Otherwise it holds the last dialog
     * shown, which may already have closed itself after a button press.
     */
    private Dialog mDialog;

    public DialogHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * A null negative text leaves the alert with one button. The alert cannot be cancelled with
     * back, so the caller always hears a choice.
     */
    public void alert(String title, String message, String positiveText,
                      DialogInterface.OnClickListener positiveListener, String negativeText,
                      DialogInterface.OnClickListener negativeListener) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        mDialog = builder.create();
        mDialog.show();
    }

    public void showProgressDialog(String message, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener,
                                   boolean indeterminate) {
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setMessage(message);
        // When cancelable is true, pressing back cancels the dialog and cancelListener runs. When
        // it is false, only dismissDialog or a later dialog closes it.
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setIndeterminate(indeterminate);
        mDialog = dialog;
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Cleared even when the dialog had already closed, so isShowing then returns false and a
        // second dismissDialog does nothing.
        mDialog = null;
    }
}
