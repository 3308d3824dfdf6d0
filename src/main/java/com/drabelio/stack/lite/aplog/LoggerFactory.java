/*
 * Process-wide logging setup: a single LoggerFactory stores the app id, log URL and user, device
 * and business ids, and owns the active log context. Initialization reads ConfigManager; when
 * logging is enabled it creates the LogContextImpl once, and when it is disabled it can clear old
 * log files. The app id and URL are saved through ConfigSaver, so initialize(Context) can later
 * restore them and the saved user and device ids without the caller passing them again.
 */
package com.drabelio.stack.lite.aplog;

import android.content.Context;
import android.text.TextUtils;

import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.EmptyLogContextImpl;
import com.drabelio.stack.lite.aplog.core.ILogContext;
import com.drabelio.stack.lite.aplog.core.LogContextImpl;
import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.utils.FileUtil;

import java.io.File;

public class LoggerFactory {
    private ILogContext mLogContext;
    private String mLogUrl;
    private String mAppId;
    private String mUserId;

    private String mBizType;
    private String mDeviceId;
    /**
     * Defaults to behavior, the same string LogContextImpl uses as its layout key.
     */
    private String mBizCode = "behavior";

    private Context mContext;

    private boolean mHasInitialize = false;
    private ConfigSaver mConfigSaver;
    private final ILogContext mEmptyLogContext = new EmptyLogContextImpl();

    /**
     * Holder idiom: the JVM creates the singleton when this class is first loaded, on the first
     * call to init or instance, and class loading makes that creation happen once.
     */
    private abstract static class LoggerFactoryHolder {
        public static LoggerFactory sInstance = new LoggerFactory();
    }

    public static void init(Context context, String appId, String logUrl) {
        LoggerFactoryHolder.sInstance.initialize(context, appId, logUrl);
    }

    public static LoggerFactory instance() {
        return LoggerFactoryHolder.sInstance;
    }

    private void initialize(Context context, String appId, String logUrl) {
        TraceLogger.v(appId, logUrl);
        realInitialize(context, appId, logUrl);
        // The saver is built after realInitialize because it needs mContext, which is set there;
        // the environment is then stored for a later initialize(Context).
        mConfigSaver = new ConfigSaver(mContext);
        mConfigSaver.saveEnvironment(this.mAppId, this.mLogUrl);
    }

    private void realInitialize(Context context, String appId, String logUrl) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by this long-lived singleton.
        this.mContext = context.getApplicationContext();
        this.mAppId = appId;
        this.mLogUrl = logUrl;
        ConfigManager.init(context);
        boolean enable = ConfigManager.getInstance().isEnable();
        if (enable) {
            // The flag makes the log context a one-time creation: later init calls update the app
            // id and URL but keep the existing LogContextImpl.
            if (!mHasInitialize) {
                mHasInitialize = true;
                mLogContext = new LogContextImpl(mContext);
            }
        } else {
            TraceLogger.v("logger is disable");
            // When logging is off and the config asks for clearing, files under the app's zmdap
            // folder are removed; an error there is only logged and does not stop initialization.
            if (ConfigManager.getInstance().isClear()) {
                TraceLogger.v("clear all log file.");
                try {
                    FileUtil.deleteFileNotDir(new File(context.getFilesDir(), "zmdap"));
                } catch (Exception e) {
                    TraceLogger.e(e);
                }
            }
        }
    }

    /**
     * Initialize from the saved log environment
     */
    public void initialize(Context context) {
        // The saver is set even if the restore below is skipped, so the persisting setters can be
        // used afterwards.
        mConfigSaver = new ConfigSaver(context);
        String saveAppId = mConfigSaver.getAppId();
        String saveLogUrl = mConfigSaver.getLogUrl();
        // Both the app id and the URL must have been saved; if either is empty nothing is
        // initialized and getLogContext keeps returning the empty context.
        if (TextUtils.isEmpty(saveAppId) || TextUtils.isEmpty(saveLogUrl)) {
            TraceLogger.v("saved log environment is empty");
        } else {
            // These setters also write the restored ids back to the saver before realInitialize
            // runs.
            setUserId(mConfigSaver.getUserId());
            setDeviceId(mConfigSaver.getDeviceId());
            realInitialize(context, saveAppId, saveLogUrl);
        }
    }

    /**
     * @return ILogContext
     */
    public ILogContext getLogContext() {
        // Falls back to the empty context, so callers never get null, whether logging is disabled
        // or not yet initialized.
        return mLogContext == null ? mEmptyLogContext : mLogContext;
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Requires mConfigSaver, which only the two initialize methods create; the same holds for
     * setLogUrl, setDeviceId and setUserId.
     */
    public void setAppId(String appId) {
        this.mAppId = appId;
        mConfigSaver.saveEnvironment(this.mAppId, this.mLogUrl);
    }

    public String getLogUrl() {
        return mLogUrl;
    }

    public void setLogUrl(String logUrl) {
        this.mLogUrl = logUrl;
        mConfigSaver.saveEnvironment(this.mAppId, this.mLogUrl);
    }

    public boolean isHasInitialize() {
        return mHasInitialize;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Like the app id and URL setters, this writes through to the saver at once, whereas bizType
     * and bizCode stay in memory only.
     */
    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
        mConfigSaver.saveDeviceId(deviceId);
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
        mConfigSaver.saveUserId(userId);
    }

    public String getBizType() {
        return mBizType;
    }

    public void setBizType(String bizType) {
        this.mBizType = bizType;
    }

    public String getBizCode() {
        return mBizCode;
    }

    public void setBizCode(String bizCode) {
        this.mBizCode = bizCode;
    }
}
