/*
 * Static entry points for the device token: reading the cached token or TokenResult, and starting
 * an init or a forced update. Each public method first requires ModuleRegistry to be ready and
 * throws CONTEXT_NULL otherwise. Reads that find no usable cache while no init is running trigger
 * initToken themselves and fall back to ApdidManager.genDegradeToken. Every init goes through
 * baseInitToken, which also requires APSecuritySdk to have inited the app, and after a recorded
 * crash may defer the work until config is refreshed.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.LogService;
import com.alipay.alipaysecuritysdk.common.legacy.config.ConfigManager;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.common.legacy.guard.bridge.CrashGuardJNIBridge;
import com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult;
import com.alipay.alipaysecuritysdk.modules.core.ConfigUpdateListener;
import com.alipay.alipaysecuritysdk.modules.core.CrashGuardHelper;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;
import com.alipay.alipaysecuritysdk.modules.core.ModuleRegistry;
import com.alipay.alipaysecuritysdk.modules.core.PerfReporter;

import java.util.Map;

public class APDID {

    /**
     * forceReport is false when called from initToken and true from updateToken. It and the other
     * arguments reach ApdidManager.baseInitToken unchanged.
     */
    private static void baseInitToken(final String appName, final Map<String, String> inputParams, final boolean forceReport, final InitResultListener listener) throws Exception {
        if (!APSecuritySdk.getInstance().hasInited(appName)) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }

        // The deferred path is taken only when this switch is exactly "1" and either the crash
        // flag is set or the crash info is non-empty.
        String isEnableConfigSync = GlobalConfig.getGlobalSwitch("sync_config_switch");
        CrashGuardHelper.getInstance();
        boolean hasCrash = CrashGuardJNIBridge.isCrashedBefore();
        String crashInfo = CrashGuardJNIBridge.getCrashInfo();
        String crashLog = "CrashGuard isCrashedBefore : " + hasCrash;
        // after a crash, wait for fresh config before initializing the token
        if ((hasCrash || !CommonUtils.isEmpty(crashInfo)) && isEnableConfigSync.equals("1")) {
            String crashInfoLog = "crash info : " + CrashGuardHelper.getInstance().getCrashInfo();
            // After a crash, the token init runs from this listener once config updates. An
            // exception there is printed and reported to the listener passed in as a failure.
            ConfigManager.getInstance().addConfigUpdatedListener(new ConfigUpdateListener() {
                @Override
                public void onConigUpdated() {
                    try {
                        ApdidManager.getInstance().baseInitToken(appName, inputParams, forceReport, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onResult(false, null, e.getMessage());
                        }
                    }
                }
            });

            // On this path the token init is not run here, only from the listener above. The
            // caller returns right after requesting the refresh, and the listener reports the
            // outcome later.
            ConfigManager.refreshConfigDataFromRpc(ModuleRegistry.getInstance().context, appName, true);
        } else {
            // Without a recorded crash, or with sync off, the manager is called directly and any
            // exception propagates to the caller.
            ApdidManager.getInstance().baseInitToken(appName, inputParams, forceReport, listener);
        }
    }

    /**
     * Returns the cached token. If no init is in progress and the cache is empty or the app is not
     * marked inited, it re-runs init with no data and no listener, logging any failure. An empty
     * cached token is replaced by a degraded token; a non-empty token is returned as is even when
     * not inited.
     */
    public static String getApdidToken(String appName) throws Exception {
        LogService logger = LogHolder.logger;
        logger.i("SEC_SDK-apdid", "getApdidToken IN #1");
        if (!ModuleRegistry.getInstance().isReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        long st = System.currentTimeMillis();
        String token = ApdidManager.getInstance().getLocalToken(appName);
        if (!ApdidManager.getInstance().isIniting(appName) && (CommonUtils.isEmpty(token) || !ApdidManager.getInstance().isInited(appName))) {
            logger.i("SEC_SDK-apdid", "token in cache is null, recall init");
            try {
                initToken(appName, null, null);
            } catch (Exception e) {
                LogHolder.logger.e("SEC_SDK-apdid", "recall init error", e);
            }

            // token still holds the value read before the re-init, so a token produced by that
            // init is not seen in this call.
            if (CommonUtils.isEmpty(token)) {
                token = ApdidManager.genDegradeToken(ModuleRegistry.getInstance().context, appName);
            }
        }
        String msg = "apdidToken:  " + token;
        LogHolder.logger.i("SEC_SDK-apdid", msg);
        // The reported time covers the cache read plus any re-init.
        PerfReporter.report("client_token", "string_time", String.valueOf(System.currentTimeMillis() - st));
        return token;
    }
    /**
     * Same flow as getApdidToken, but for the full TokenResult. Inside the re-init branch, a null
     * result becomes a new TokenResult and an empty apdidToken is filled with a degraded token, so
     * that branch never returns null.
     */
    public static TokenResult getTokenResult(String appName) throws Exception {
        LogService logger = LogHolder.logger;
        logger.i("SEC_SDK-apdid", "getTokenResult IN #1");
        if (!ModuleRegistry.getInstance().isReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }

        long st = System.currentTimeMillis();
        TokenResult result = ApdidManager.getInstance().getTokenResult(appName);
        if (!ApdidManager.getInstance().isIniting(appName) && (result == null || !ApdidManager.getInstance().isInited(appName))) {
            logger.i("SEC_SDK-apdid", "token in cache is null, recall init");
            try {
                initToken(appName, null, null);
            } catch (Exception e) {
                LogHolder.logger.e("SEC_SDK-apdid", "recall init error", e);
            }

            if (result == null) {
                result = new TokenResult();
            }
            if (CommonUtils.isEmpty(result.apdidToken)) {
                result.apdidToken = ApdidManager.genDegradeToken(ModuleRegistry.getInstance().context, appName);
            }
        }
        PerfReporter.report("client_token", "string_time", String.valueOf(System.currentTimeMillis() - st));
        return result;
    }

    /**
     * Non-forced init: checks readiness, then calls baseInitToken with forceReport false. cb may
     * be null, as the internal re-init callers pass.
     */
    public static void initToken(String appName, Map<String, String> bizData, InitResultListener cb) throws Exception {

        LogService logger = LogHolder.logger;
        String tag = "SEC_SDK-apdid";
        String msg = "initToken IN #1";
        logger.i(tag, msg);
        if (!ModuleRegistry.getInstance().isReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        } else {
            baseInitToken(appName, bizData, false, cb);
        }
    }

    /**
     * Same checks as initToken, but passes forceReport true.
     */
    public static void updateToken(String appName, Map<String, String> bizData, InitResultListener cb) throws Exception {
        LogService logger = LogHolder.logger;
        String tag = "SEC_SDK-apdid";
        String msg = "updateToken IN #1";
        logger.i(tag, msg);
        if (!ModuleRegistry.getInstance().isReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        } else {
            baseInitToken(appName, bizData, true, cb);
        }
    }

    /**
     * The deprecated overloads use ApdidManager.cacheAppName, which APSecuritySdk.init sets on
     * every call, including repeat calls, with "public" for an empty name.
     */
    @Deprecated
    public static void initToken(Map<String, String> bizData, InitResultListener cb) throws Exception {
        initToken(ApdidManager.cacheAppName, bizData, cb);
    }

    @Deprecated
    public static void updateToken(Map<String, String> bizData, InitResultListener cb) throws Exception {
        updateToken(ApdidManager.cacheAppName, bizData, cb);
    }

    @Deprecated
    public static TokenResult getTokenResult() throws Exception {
        return getTokenResult(ApdidManager.cacheAppName);
    }

    @Deprecated
    public static String getApdidToken() throws Exception {
        return getApdidToken(ApdidManager.cacheAppName);
    }

}
