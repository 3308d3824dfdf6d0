/*
 * Holds one error dialog's texts and the result code and sub code it ends with, as filled in by
 * AlertManager.
 */
package com.alipay.zoloz.zface.beans;

/**
 * An error dialog and the result it ends with: title, message, the exit button (and the retry
 * button when the error can be retried), the result code and sub code.
 */
public class AlertData {
    public int alertType;
    public String title;
    public String message;
    public String exitText;
    public String retryText;
    public int resultCode;
    public String subCode;

    /**
     * Retry is offered exactly when a retry text was set.
     */
    public boolean canRetry() {
        return retryText != null;
    }
}
