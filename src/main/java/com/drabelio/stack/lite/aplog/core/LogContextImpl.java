/*
 * Holds the live logging state for one app context. Log events go into a bounded queue of 256
 * entries, which is handed, together with this context, to a background AppenderWorker thread that
 * is started on demand. Appenders are kept by log category and layouts by name; one behavior file
 * appender and one behavior layout are registered. Flushing all appenders and uploading a folder
 * run as tasks on a cached thread pool. The uploader is built lazily by an IUploadCreater, taken
 * from the ZLOG_CREATER manifest meta-data or from DefaultCreater.
 */
package com.drabelio.stack.lite.aplog.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.drabelio.stack.lite.aplog.core.appender.Appender;
import com.drabelio.stack.lite.aplog.core.appender.AppenderWorker;
import com.drabelio.stack.lite.aplog.core.appender.BehaviorFileLogAppender;
import com.drabelio.stack.lite.aplog.core.encrypt.ILogEncryptClient;
import com.drabelio.stack.lite.aplog.core.layout.AbsLayout;
import com.drabelio.stack.lite.aplog.core.layout.BehaviorLogLayout;
import com.drabelio.stack.lite.aplog.core.layout.MasExtParams;
import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.uploader.DefaultCreater;
import com.drabelio.stack.lite.aplog.core.uploader.IUploadCreater;
import com.drabelio.stack.lite.aplog.core.uploader.Uploader;
import com.drabelio.stack.lite.aplog.core.utils.LogThreadPool;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;

public class LogContextImpl implements ILogContext {
    private Context mContext;

    /*** info of context  **/
    private ContextInfo mContextInfo;
    /***  all appender  **/
    private Map<String, Appender> mAllAppender = new HashMap<String, Appender>();
    /*** all layout **/
    private Map<String, AbsLayout<?>> mLayouts = new HashMap<String, AbsLayout<?>>();

    private Uploader mUploader = null;
    /**
     * queue for async send log
     */
    private ArrayBlockingQueue<AbsLog> mLogQueue;
    /**
     * thread for write log in backend
     */
    private AppenderWorker mAppenderWorker;


    private ILogEncryptClient mEncryptClient;

    private IUploadCreater mUploadCreater;

    private ExecutorService mExecutor;

    @SuppressWarnings("unchecked")
    public LogContextImpl(Context context) {
        mContext = context;
        mContextInfo = new ContextInfo(context);
        // Fixed capacity: when 256 events are waiting, appendLog does not block, and a new event
        // is dropped.
        mLogQueue = new ArrayBlockingQueue<AbsLog>(256);
        // A class name under ZLOG_CREATER in the manifest meta-data can replace the default upload
        // creator; it needs an accessible no-argument constructor, and any failure to load, build
        // or cast it falls back to DefaultCreater.
        String creater = getMetaData(context, "ZLOG_CREATER");
        if (TextUtils.isEmpty(creater)) {
            mUploadCreater = new DefaultCreater();
        } else {
            try {
                mUploadCreater = (IUploadCreater) Class.forName(creater).newInstance();
            } catch (Exception e) {
                mUploadCreater = new DefaultCreater();
            }
        }


        Appender behaviorAppender = new BehaviorFileLogAppender(mContext, mContextInfo, mEncryptClient);
        // Stored under the appender's own category, so the map holds one appender per category,
        // and a second appender with the same category would replace the first.
        mAllAppender.put(behaviorAppender.getLogCategory(), behaviorAppender);

        MasExtParams masExtParams = new MasExtParams(context);

        mLayouts.put("behavior", new BehaviorLogLayout(masExtParams));

        mExecutor = LogThreadPool.newCachedThreadPool();

        // Runs last because the flush task reads mAllAppender and is submitted to mExecutor, both
        // of which must already be set up.
        triggerUpload();
    }

    private String getMetaData(Context context, String key) {
        try {
            String packageName = context.getPackageName();
            // Uses mContext, which the constructor sets before calling this; if the app has no
            // meta-data bundle, metaData is null, the exception is caught and null is returned.
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.metaData.getString(key);
        } catch (Throwable e) {
            BioLog.e(e);
        }
        return null;
    }

    public String getLanguage() {
        // Returns the default locale as text such as en_US, read on each call so that a locale
        // change is picked up.
        return Locale.getDefault().toString();
    }

    /**
     * @return context
     */
    public Context getContext() {
        return mContext;
    }

    public ContextInfo getContextInfo() {
        return this.mContextInfo;
    }

    public Map<String, AbsLayout<?>> getLayouts() {
        return mLayouts;
    }

    public Map<String, Appender> getAllAppender() {
        return mAllAppender;
    }

    @Override
    public synchronized void appendLog(AbsLog log) {
        // The worker thread is started lazily and restarted if it has stopped, under this object's
        // lock so that concurrent callers start one. As a daemon it does not keep the process
        // alive.
        if (mAppenderWorker == null || mAppenderWorker.isStop()) {
            mAppenderWorker = null;
            mAppenderWorker = new AppenderWorker(this, mLogQueue);
            mAppenderWorker.setDaemon(true);
            mAppenderWorker.setName("MonitorLogAppendWorker");
            mAppenderWorker.start();
        }
        try {
            // When the queue is full, add throws IllegalStateException; the catch block logs it
            // and drops the event, so appendLog never throws to the caller.
            boolean result = mLogQueue.add(log);
            if (!result) {
                throw new RuntimeException("add log event to queue fail, current size: " + mLogQueue.size());
            }
        } catch (Throwable e) {
            TraceLogger.e(e);
        }
    }

    @Override
    public synchronized void triggerUpload() {
        // Each appender's flush runs on the pool rather than on the caller's thread, so the lock
        // is held only while the task is submitted.
        if (mAllAppender != null) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    for (Appender appender : mAllAppender.values()) {
                        appender.flush();
                    }
                }
            }, "behavior-flush");
        }
    }

    public void upload(final File uploadFolder) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The uploader is built on the first upload, on a pool thread, so the creator's
                // work stays off the caller's thread.
                createUploader();
                mUploader.upload(uploadFolder);
            }
        }, "behavior-upload");
    }

    void createUploader() {
        // Checked again inside the lock on the creator, so two upload tasks racing here build a
        // single Uploader.
        if (mUploader == null) {
            synchronized (mUploadCreater) {
                if (mUploader == null) {
                    mUploader = mUploadCreater.create(mContext, mEncryptClient);
                }
            }
        }
    }

    @Override
    public String getAppVersion() {
        return mContextInfo.getAppVersion();
    }
}
