/*
 * Singleton front door of the SDK. Callers stage service class names and a configuration with
 * fluent setters, then call init once per app name. init binds the staged state to that app, wires
 * services, loads the native bridge and brackets startup with crash guarding. It then starts
 * config refresh, sync and the delayed color label work, and records the app in hasInitedList.
 * That list backs hasInited and the onResume and onStop fan-out. Staged values are cleared once an
 * init consumes them.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.SyncService;
import com.alipay.alipaysecuritysdk.common.legacy.config.ConfigManager;
import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.config.Locale;
import com.alipay.alipaysecuritysdk.common.legacy.guard.bridge.CrashGuardJNIBridge;
import com.alipay.alipaysecuritysdk.common.legacy.lib.APSE;
import com.alipay.alipaysecuritysdk.devicecolor.legacy.manager.DeviceColorManager;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.CrashGuardHelper;
import com.alipay.alipaysecuritysdk.modules.core.EnvInitializer;
import com.alipay.alipaysecuritysdk.modules.core.ExecutorHolder;
import com.alipay.alipaysecuritysdk.modules.core.InfoCache;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;
import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;
import com.alipay.alipaysecuritysdk.modules.core.ModuleRegistry;
import com.alipay.alipaysecuritysdk.modules.core.RepackCheckTask;
import com.alipay.alipaysecuritysdk.modules.core.RepackState;
import com.alipay.alipaysecuritysdk.modules.core.ReportCode;
import com.alipay.alipaysecuritysdk.modules.core.StartupTaskRunner;
import com.alipay.alipaysecuritysdk.modules.core.SyncListenerFactory;
import com.alipay.alipaysecuritysdk.sign.legacy.manager.SignManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class APSecuritySdk {

    /**
     * Step in ms for the sliced 10-second delay in initOtherTasks.
     */
    private static final int SLEEP_SECTION = 50;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile APSecuritySdk mInstance = null;
    /**
     * Staged implementation class names: each is set by its fluent setter and then handed to
     * ServiceManager and reset to null by initServiceManager.
     */
    private String rpcServiceClassName = null;
    private String logServiceClassName = null;
    private String configServiceClassName = null;
    private String fileUploadServiceClassName = null;
    private String fgBgServiceClassName = null;
    private String mdapServiceClassName = null;
    private String exNetServiceClassName = null;
    /**
     * Staged configuration, applied to the next app in init and then cleared; the two-argument
     * init fills it with createDefaultConfig when unset.
     */
    private Configuration configuration = null;
    private String tenantId = null;
    /**
     * App names that finished init. Copy-on-write, so onResume and onStop can iterate while an
     * init appends.
     */
    private List<String> hasInitedList = new CopyOnWriteArrayList<String>();

    private APSecuritySdk() {
    }

    public static APSecuritySdk getInstance() {
        if (null == mInstance) {
            synchronized (APSecuritySdk.class) {
                if (null == mInstance) {
                    mInstance = new APSecuritySdk();
                }
            }
        }

        return mInstance;
    }

    /**
     * Queues one job that sleeps 10000 ms in 200 slices of 50 ms, then asks the registered color
     * label provider for field 0 using the stored bizToken. Any failure, including an interrupt,
     * is only logged.
     */
    private void initOtherTasks() {
        ExecutorHolder.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                int sleep = 10000;

                try {
                    // delay the color label request by 10 seconds
                    while (sleep > 0) {
                        Thread.sleep(SLEEP_SECTION);
                        sleep -= SLEEP_SECTION;
                    }

                    ModuleRegistry.getInstance().colorLabelProvider.getColorLabel(0, ModuleRegistry.getInstance().bizToken, null);
                } catch (Exception e) {
                    LogHolder.logger.e("SEC_SDK-apdid", e);
                }

            }
        });
    }

    /**
     * Registers each staged class name with ServiceManager for this app and clears it, so names do
     * not carry over to the next app. A non-null external-net class also switches RPC to the
     * external-net implementation. It also sets a mode-0 configuration for the app, replacing the
     * one init applied just before.
     */
    private void initServiceManager(String appName) {
        if (exNetServiceClassName != null) {
            rpcServiceClassName = "com.alipay.alipaysecuritysdk.api.legacy.service.impl.ExNetRPCServiceImpl";
            GlobalConfig.setConfiguration(appName, Configuration.createConfiguration(appName, 0));
        }

        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_EXTERNAL_NET, exNetServiceClassName);
        exNetServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_RPC, rpcServiceClassName);
        rpcServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_LOG, logServiceClassName);
        logServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_MDAP, mdapServiceClassName);
        mdapServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_CONFIG, configServiceClassName);
        configServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_FILE_UPLOAD, fileUploadServiceClassName);
        fileUploadServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_FGBG, fgBgServiceClassName);
        fgBgServiceClassName = null;
    }

    /**
     * Starts a token init only when the "apdid_do_first_swich" switch is "1"; errors are printed,
     * not thrown.
     */
    private void initToken(String appName) {
        try {
            if ("1".equals(GlobalConfig.getGlobalSwitch("apdid_do_first_swich"))) {
                APDID.initToken(appName, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public APSecuritySdk configServiceClassName(String configServiceClassName) {
        this.configServiceClassName = configServiceClassName;
        return this;
    }

    public APSecuritySdk configuration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * The configuration's first argument is decrypted at runtime from an embedded constant.
     * tenantId goes into the extra map only when setTenantId gave a non-empty value.
     */
    public Configuration createDefaultConfig() {
        Map<String, String> extra = new HashMap<String, String>();
        if (!TextUtils.isEmpty(tenantId)) {
            extra.put("tenantId", new String(tenantId));
        }

        return Configuration.createConfiguration(CommonUtils.decrypt(CommonUtils.getKey(), "926619F1DE9655F5422AE6CDCFD2B059FED4A7DB0427777C80AB1DEE454B51A3E16FD54EFE231F8BB30AD8EF86091F981CD4004A168737A3953450399CFD7AEE"), 0, extra, false, "1");
    }

    public APSecuritySdk exNetServiceClassName(String exNetServiceClassName) {
        this.exNetServiceClassName = exNetServiceClassName;
        return this;
    }

    public APSecuritySdk fgBgServiceClassName(String fgBgServiceClassName) {
        this.fgBgServiceClassName = fgBgServiceClassName;
        return this;
    }

    public APSecuritySdk fileUploadServiceClassName(String fileUploadServiceClassName) {
        this.fileUploadServiceClassName = fileUploadServiceClassName;
        return this;
    }

    /**
     * An empty name is checked as "public", the same key init stores for it.
     */
    public boolean hasInited(String appName) {
        String resolvedAppName = appName;
        if (CommonUtils.isEmpty(appName)) {
            resolvedAppName = "public";
        }
        return hasInitedList.contains(resolvedAppName);
    }

    /**
     * Passes a fixed non-empty bizToken, which satisfies the three-argument init's check. It runs
     * under the same lock as that init, so the configuration it stages cannot be consumed by
     * another thread first.
     */
    public synchronized void init(Context context, String appName) throws Exception {
        if (configuration == null) {
            configuration(createDefaultConfig());
        }
        init(context, appName, "BIZ_TOKEN_PLACEHOLDER");
    }

    /**
     * Attaches a new sync listener to this app's sync service, if one exists, and registers the
     * business. A listener for "terminal_dynamic_config" goes on the "public" config service
     * whatever appName is.
     */
    public void initSyncService(Context context, String appName) {

        SyncService syncService = (SyncService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_SYNC);
        if (syncService != null) {
            syncService.addListener(SyncListenerFactory.create());
            syncService.registerBiz();
        }

        ConfigService cs = (ConfigService) ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG);
        if (cs != null) {
            cs.addConfigChangeListener("terminal_dynamic_config", SyncListenerFactory.create());
        }
    }

    public APSecuritySdk logServiceClassName(String logServiceClassName) {
        this.logServiceClassName = logServiceClassName;
        return this;
    }

    public APSecuritySdk mdapServiceClassName(String mdapServiceClassName) {
        this.mdapServiceClassName = mdapServiceClassName;
        return this;
    }

    /**
     * Calls onResume once per distinct sync service across inited apps. Apps without one are
     * skipped, and the serviceList check keeps a service shared by several apps from being resumed
     * twice. The loop exits only by returning once the iterator is exhausted.
     */
    public void onResume() {
        ArrayList<SyncService> serviceList = new ArrayList<SyncService>();
        Iterator<String> iterator = hasInitedList.iterator();
        while (true) {
            SyncService syncService;
            String appName;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    appName = iterator.next();
                    syncService = (SyncService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_SYNC);
                } while (syncService == null);
            } while (serviceList.contains(syncService));

            serviceList.add(syncService);
            syncService.onResume();
        }
    }

    /**
     * Mirror of onResume that calls onStop, with the same skipping and de-duplication.
     */
    public void onStop() {
        ArrayList<SyncService> serviceList = new ArrayList<SyncService>();
        Iterator<String> iterator = hasInitedList.iterator();

        while (true) {
            SyncService syncService;
            String appName;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    appName = iterator.next();
                    syncService = (SyncService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_SYNC);
                } while (syncService == null);
            } while (serviceList.contains(syncService));

            serviceList.add(syncService);
            syncService.onStop();
        }
    }

    public APSecuritySdk rpcServiceClassName(String rpcServiceClassName) {
        this.rpcServiceClassName = rpcServiceClassName;
        return this;
    }

    public void setConfiguration(Configuration configuration) {
        setConfiguration("public", configuration);
    }

    public APSecuritySdk setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public void setUserId(String userId) {
        ModuleRegistry.getInstance().userId = userId;
    }

    /**
     * Unlike configuration(Configuration), this applies at once to the named app in GlobalConfig
     * instead of staging for init. The log line reads its fields, so configuration must not be
     * null.
     */
    public APSecuritySdk configuration(String appName, Configuration configuration) {
        StringBuilder sb = new StringBuilder();
        sb.append("appName: ").append(appName).
            append(",set local: ").append(configuration.locale).
            append(", gateway:").append(configuration.gateway).
            append(", env:").append(configuration.envMode);

        LogHolder.logger.i("SEC_SDK-sdk", sb.toString());

        GlobalConfig.setConfiguration(appName, configuration);
        return this;
    }

    /**
     * Same immediate apply as configuration(String, Configuration), without returning this.
     */
    public void setConfiguration(String appName, Configuration configuration) {
        StringBuilder sb = new StringBuilder();
        sb.append("appName: ").append(appName).
            append(", set local: ").append(configuration.locale).
            append(", gateway:").append(configuration.gateway).
            append(", env:").append(configuration.envMode);

        LogHolder.logger.i("SEC_SDK-sdk", sb.toString());

        GlobalConfig.setConfiguration(appName, configuration);
    }

    /**
     * Stages a locale/env configuration for the next init, replacing any staged one.
     */
    public APSecuritySdk configuration(Locale loc, int env) {
        configuration = Configuration.getConfiguration(loc, env);
        return this;
    }

    /**
     * Idempotent per resolved app name: a repeat call logs and returns before the argument checks,
     * so it does not throw even with a null context.
     */
    public synchronized void init(Context context, String appName, String bizToken) throws Exception {
        String resolvedAppName = appName;
        if (CommonUtils.isEmpty(appName)) {
            resolvedAppName = "public";
        }

        // Set before the duplicate check, so the deprecated APDID overloads follow the most recent
        // init call even when it returns early.
        ApdidManager.cacheAppName = resolvedAppName;

        if (hasInitedList.contains(resolvedAppName)) {
            LogHolder.logger.i("SEC_SDK-apdid", "has inited : " + resolvedAppName);
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("APSecuritySdk initialization error: mContext is null.");
        } else if (CommonUtils.isEmpty(bizToken)) {
            throw new IllegalArgumentException("APSecuritySdk initialization error: bizToken is null.");
        } else {
            if (configuration != null) {
                GlobalConfig.setConfiguration(resolvedAppName, configuration);
                configuration = null;
            }

            initServiceManager(resolvedAppName);
            ServiceManager.checkService(resolvedAppName);

            // These are process-wide, so a later app's init overwrites them for all apps.
            ModuleRegistry.getInstance().context = context;
            ModuleRegistry.getInstance().bizToken = bizToken;

            // create the native bridge once and load its library
            if (APSE.instance == null) {
                synchronized (APSE.class) {
                    if (APSE.instance == null) {
                        APSE.instance = new APSE();
                        // libraryLoaded is set only on success; a failed load is printed and init
                        // continues.
                        if (!APSE.libraryLoaded.get()) {
                            try {
                                System.loadLibrary("APSE_LEGACY_8.0.0");
                                APSE.libraryLoaded.set(true);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            APSE apseInstance = APSE.instance;
            CrashGuardHelper.getInstance();
            String sdkId = CommonUtils.getSdkId();
            // Crash guarding is started here and released with the same tag as the last step,
            // bracketing the startup work between them.
            CrashGuardJNIBridge.initCrashGuard(context, sdkId);
            CrashGuardHelper.getInstance();
            CrashGuardJNIBridge.startCrashGuard("e37f013");

            StartupTaskRunner.getInstance().run();

            ApdidManager.getInstance();

            try {
                // Repack switch "0" only reports a fixed event. Otherwise a RepackCheckTask is
                // queued unless RepackState is already verified. Errors here are logged and do not
                // stop init.
                if ("0".equals(GlobalConfig.getGlobalSwitch("repack_switch"))) {
                    MonitorReporter.reportEvent(ReportCode.UC_RDS_APK_VERIFY, "-10001", "1", "1-1");
                } else if (!RepackState.verified) {
                    ExecutorHolder.getInstance().executor.execute(new RepackCheckTask());
                }
            } catch (Exception e) {
                LogHolder.logger.e("SEC_SDK-apdid", e);
            }

            // The third argument is always true here, since the duplicate check above has already
            // returned for known apps.
            ConfigManager.refreshConfigDataFromRpc(context, resolvedAppName, !hasInitedList.contains(resolvedAppName));
            initSyncService(context, resolvedAppName);
            EnvInitializer.init();
            if (InfoCache.instance == null) {
                synchronized (InfoCache.class) {
                    if (InfoCache.instance == null) {
                        InfoCache.instance = new InfoCache();
                        ModuleRegistry.getInstance();
                    }
                }
            }

            SignManager.getInstance().initColorInfo(0);
            DeviceColorManager.getInstance();
            // The app is added to hasInitedList only after every earlier step returns, so an
            // exception before this point leaves hasInited false for it.
            initOtherTasks();
            hasInitedList.add(resolvedAppName);
            CrashGuardHelper.getInstance();
            CrashGuardJNIBridge.releaseCrashGuard("e37f013");
        }
    }

    /**
     * Applies a locale/env configuration at once to the "public" app.
     */
    public void setConfiguration(Locale loc, int env) {
        setConfiguration("public", loc, env);
    }

    public void setConfiguration(String appName, Locale loc, int env) {
        StringBuilder sb = new StringBuilder();
        sb.append("appName: ").append(appName).
            append(", set local: ").append(loc).
            append(", env:").append(env);
        LogHolder.logger.i("SEC_SDK-apdid", sb.toString());
        GlobalConfig.setConfiguration(appName, Configuration.getConfiguration(loc, env));
    }

    /**
     * Same as setConfiguration(String, Locale, int), but returns this; unlike
     * configuration(Locale, int), nothing is staged for init.
     */
    public APSecuritySdk configuration(String appName, Locale loc, int env) {
        StringBuilder sb = new StringBuilder();
        sb.append("appName: ").append(appName).
            append(", set local: ").append(loc).
            append(", env:").append(env);
        LogHolder.logger.i("SEC_SDK-apdid", sb.toString());
        GlobalConfig.setConfiguration(appName, Configuration.getConfiguration(loc, env));
        return this;
    }
}
