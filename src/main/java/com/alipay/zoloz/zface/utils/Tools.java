/*
 * Two static helpers: one runs work on a shared cached thread pool, the other posts work to the
 * main thread, now or after a delay.
 */
package com.alipay.zoloz.zface.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tools {
    /**
     * A cached pool reuses idle threads and makes new ones as needed, with no upper bound.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    public static void runOnIOThread(Runnable runnable) {
        IO_EXECUTOR.execute(runnable);
    }

    public static void runMainLooper(Runnable runnable) {
        runMainLooper(runnable, 0);
    }

    /**
     * Synchronized, so the main-thread Handler is made only once, on first use, even when several
     * threads call at the same time.
     */
    public static synchronized void runMainLooper(Runnable runnable, long delayMillis) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
