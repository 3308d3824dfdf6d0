/*
 * Start, stop, retry and release steps every face presenter must implement.
 */
package com.alipay.zoloz.zface.presenter;

/**
 * The life cycle a face screen drives its presenter through.
 */
public abstract class ZFaceBasePresenter {

    public abstract void start();

    public abstract void stopProcess();

    public abstract void retry(int retryType);

    public abstract void release();
}
