package com.alipay.alipaysecuritysdk.common.legacy.config;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.LogService;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.common.legacy.guard.bridge.CrashGuardJNIBridge;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.EdgeResourceHandler;
import com.alipay.alipaysecuritysdk.modules.core.ExecutorHolder;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;
import com.alipay.alipaysecuritysdk.modules.core.ModuleRegistry;
import com.alipay.alipaysecuritysdk.modules.core.CrashGuardHelper;

import org.json.JSONObject;

/**
 * Requests config for the given key, then hands each non-empty field of the result to the shared
 * thread pool as its own task. Nothing here orders those tasks relative to each other.
 */
public final class ConfigResultHandler implements Runnable {
    public final Context context;
    public final String key;
    public final DeviceConfigRequest request;

    public ConfigResultHandler(Context context, String key, DeviceConfigRequest request) {
        this.context = context;
        this.key = key;
        this.request = request;
    }

    public final void run() {
        DeviceConfigResult result;
        result = ConfigManager.requestConfigData(this.context, this.key, this.request);

        // A null result only notifies listeners and processes no field. A non-null result does not
        // notify from here.
        if (result == null)
            ConfigManager.notifyConfigUpdated();

        if (result != null && result.resultData != null) {
            LogService logService =LogHolder.logService;
            logService.i("SEC_SDK-config","requestConfigData ret is: " + result.resultData);
            String config = result.resultData.get("config");
            // "config" takes precedence; "configData" is read only when "config" is empty.
            if (CommonUtils.isEmpty(config))
                config = result.resultData.get("configData");
            logService.i("SEC_SDK-config","config: " + config);

            if (!CommonUtils.isEmpty(config)) {
                ExecutorHolder executorHolder = ExecutorHolder.getInstance();
                final String configData = config;
                Runnable command = new Runnable() {
                    final String configValue = configData;

                    public void run() {
                        // The timestamp is set before the refresh, so it changes even when the
                        // refresh returns an error code.
                        ConfigManager.currentConfigTimestamp = System.currentTimeMillis();
                        int ret = ConfigJNIBridge.refreshConfigData(this.configValue);
                        // A nonzero return counts as failure: the code is logged and any recorded
                        // crash info is kept.
                        if (ret != 0) {

                            String msg = "refreshConfigData error " + ret;
                            LogHolder.logService.i("SEC_SDK-config", msg);
                            return;
                        }

                        // Config applied successfully: drop any recorded crash info
                        CrashGuardHelper crashGuardHelper = CrashGuardHelper.instance();
                        String crashInfo = crashGuardHelper.getCrashInfo();

                        // Crash info is cleared only after a successful refresh and only when some
                        // is recorded.
                        if (!CommonUtils.isEmpty(crashInfo)) {
                            crashGuardHelper.getClass();
                            CrashGuardJNIBridge.clearCrashInfo();
                        }
                    }
                };

                // Applying runs on the pool, so this thread does not wait for the native refresh.
                executorHolder.threadPool.execute(command);
            }


            String dynamic = result.resultData.get("dynamic");
            logService.i("SEC_SDK-config","dynamic: " + dynamic);
            if (!CommonUtils.isEmpty(dynamic)) {
                ExecutorHolder executorHolder = ExecutorHolder.getInstance();
                Runnable command = new Runnable() {
                    final String dynamicValue = dynamic;

                    public void run() {
                        ModuleRegistry instance = ModuleRegistry.instance();
                        // Uses the outer key field, which is the same key the config was requested
                        // with.
                        instance.dynamicModule.update(key, this.dynamicValue);
                    }
                };

                executorHolder.threadPool.execute(command);
            }

            String vmCollectConfig = result.resultData.get("vmCollectConfig");
            logService.i("SEC_SDK-config","vmCollectConfig: " + vmCollectConfig);
            if (!CommonUtils.isEmpty(vmCollectConfig)) {
                ExecutorHolder executorHolder = ExecutorHolder.getInstance();
                Runnable command = new Runnable() {
                    final String collectValue = vmCollectConfig;

                    public void run() {
                        // Uses the Context captured by the outer handler.
                        ModuleRegistry.instance().collectorModule.updateCollecterCode(context, this.collectValue);
                    }
                };

                executorHolder.threadPool.execute(command);
            }

            String edgeResourceData = result.resultData.get("edgeResourceData");
            logService.i("SEC_SDK-config","edgeResourceData: " + edgeResourceData);
            if (!CommonUtils.isEmpty(edgeResourceData)) {
                ExecutorHolder executorHolder = ExecutorHolder.getInstance();
                Runnable command = new Runnable() {
                    final String edgeValue = edgeResourceData;

                    public void run() {
                        // A malformed edge payload throws inside the parse; the exception is
                        // caught and printed, so the pool thread only ends this task.
                        try {
                            EdgeResourceHandler handler = ModuleRegistry.instance().edgeResourceHandler;
                            new JSONObject(this.edgeValue);
                            handler.getClass();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                executorHolder.threadPool.execute(command);
            }

        }
    }
}
