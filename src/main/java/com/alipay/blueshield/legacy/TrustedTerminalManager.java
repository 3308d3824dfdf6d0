/*
 * Brings up the native trusted-terminal stack once, then hands out module instances that are built
 * on first request and cached by interface class. getInstance runs initialize, which chains four
 * native steps (an scp event, ColorDataLoader.load, EdgeNativeBridge.initSI, NativeHelper.init)
 * and stops at the first nonzero code. The singleton is created only when that chain returns 0, so
 * a failed attempt leaves mInstance null and the next call retries the whole chain. getModule maps
 * the requested interface to its implementation through clazzMap, creates it reflectively under
 * LOCK, initializes it with the stored context, and caches it in moduleMap only when that
 * succeeds.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.core.MonitorReporter;
import com.alipay.alipaysecuritysdk.modules.core.ModuleRegistry;
import com.alipay.alipaysecuritysdk.modules.core.SoftTeeHolder;
import com.alipay.alipaysecuritysdk.modules.core.ColorDataLoader;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;
import com.alipay.softtee.legacy.NativeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 终端可信模块管理类，实现了不同可信模块的获取和缓存
 */
public class TrustedTerminalManager {
    /**
     * Null until an initialize call returns 0; a failed initialization leaves it null so later
     * getInstance calls retry the native chain.
     */
    private static TrustedTerminalManager mInstance = null;

    private final Context mContext;

    /**
     * Keyed by the interface class the caller asked for, not the implementation class; an entry is
     * added only after that module's initialize returned 0.
     */
    private final ConcurrentHashMap<Class<?>, ITrustedModule> moduleMap = new ConcurrentHashMap<>();

    /**
     * One lock for all module types, so two threads asking for the same missing module do not both
     * construct and cache it.
     */
    private static final Object LOCK = new Object();

    /**
     * Static, but filled by the constructor, so it stays empty until the first successful
     * getInstance.
     */
    private static final Map<Class<?>, Class<?>> clazzMap = new HashMap<>();

    private final Set<String> initedAuthCodeSets = new CopyOnWriteArraySet<>();

    /**
     * Holds the auth code from the getInstance call that actually created the singleton; later
     * calls with a different code do not replace it.
     */
    private static String initedAuthoCode = null;

    private TrustedTerminalManager(Context context) {
        mContext = context;

        // Each key is the interface a caller passes to getModule; each value needs an accessible
        // no-arg constructor and must implement ITrustedModule, because getModule creates it with
        // newInstance and casts it.
        clazzMap.put(IEvelopeCryptoModule.class, EvelopeCryptoModule.class);
        clazzMap.put(ISafeOtpModule.class, SafeOtpModule.class);
        clazzMap.put(IDynamicCryptoModule.class, DynamicCryptoModule.class);
        clazzMap.put(ITrustedSignatureModule.class, TrustedSignatureModule.class);
        clazzMap.put(IStaticCryptoModule.class, StaticCryptoModule.class);
        clazzMap.put(ISafeSignatureModule.class, SafeSignatureModule.class);
        clazzMap.put(IStaticStoreModule.class, StaticStoreModule.class);
        clazzMap.put(IModelProtectModule.class, ModelProtectModule.class);
        clazzMap.put(ITrustedEngineModule.class, TrustedEngineModule.class);
        clazzMap.put(IDeviceColorModule.class, DeviceColorModule.class);
    }

    public static String getInitedAuthoCode() {
        return initedAuthoCode;
    }

    /**
     * Double-checked creation. Context and authCode are used only by the call that performs
     * initialization; once the instance exists, both arguments are ignored. Returns null while
     * initialization keeps failing.
     */
    public static TrustedTerminalManager getInstance(Context context, String initedAuthoCode) {
        if (mInstance == null) {
            synchronized (TrustedTerminalManager.class) {
                if (mInstance == null) {
                    // Initialization runs before the constructor, so a nonzero code leaves no
                    // half-built instance behind.
                    if (initialize(context, initedAuthoCode) == 0) {
                        mInstance = new TrustedTerminalManager(context);

                        TrustedTerminalManager.initedAuthoCode = initedAuthoCode;
                    }
                }
            }
        }

        boolean isSuccess = mInstance != null;

        new StringBuilder().append("TTM getInstance: ").append(isSuccess).toString();

        return mInstance;
    }

    /**
     * Returns 0, or the code of the first failing step; each step runs only if every earlier one
     * returned 0. Example: if the scp event throws an EdgeException with code 5, result is 5. The
     * loader, initSI and NativeHelper are then skipped, the failure is logged with a
     * TrustedException, and shouldSample reports it because the code is nonzero.
     */
    private static int initialize(Context context, String authCode) {
        long startInitTime = System.currentTimeMillis();

        // Sets the registry context only while the registry is not ready, so an existing context
        // is left as it is.
        if (!ModuleRegistry.getInstance().isReady()) {
            ModuleRegistry.getInstance().context = context;
        }

        int rpcError = 0;
        // An EdgeException becomes its error code; returning normally counts as code 0.
        try {
            EdgeNativeBridge.scpInvokeEvent(533_853_635);
        } catch (EdgeException e) {
            rpcError = e.getErrorCode();
        }

        String msg = "可信管理器初始化开始, 初始化Command: " + rpcError;
        LogHolder.logger.e("SEC_SDK-ttm", msg);

        int result = rpcError;
        if (rpcError == 0) {
            result = ColorDataLoader.load();
            msg = "可信管理器初始化开始, 初始化SCP: " + result;
            LogHolder.logger.e("SEC_SDK-ttm", msg);

            if (result == 0) {
                result = EdgeNativeBridge.initSI(context, authCode);
                msg = "可信管理器初始化开始, 初始化图片: " + result;
                LogHolder.logger.e("SEC_SDK-ttm", msg);

                if (result == 0) {
                    SoftTeeHolder softTee = SoftTeeHolder.getInstance();
                    // A null context fails this last step with code 1 instead of being passed to
                    // NativeHelper.init.
                    if (context == null) {
                        result = 1;
                    } else {
                        softTee.context = context;
                        result = NativeHelper.init(context);
                    }
                    msg = "可信管理器初始化开始, 初始化SoftTee: " + result;
                    LogHolder.logger.e("SEC_SDK-ttm", msg);
                }
            }
        }

        long endInitTime = System.currentTimeMillis();
        if (result != 0) {
            msg = "可信管理器初始化失败：";
            LogHolder.logger.e("SEC_SDK-ttm", msg, new TrustedException(result));
        }

        // Failures are always reported and successes only at the sampled rate; cost is the elapsed
        // milliseconds of the whole chain.
        if (TrustedTerminalUtils.shouldSample(result)) {
            String errorCode = String.valueOf(result);
            String time = String.valueOf(endInitTime - startInitTime);
            String resultCode = String.valueOf(result);
            HashMap<String, String> stat = new HashMap<>();
            stat.put("cost", time);
            stat.put("error", resultCode);
            MonitorReporter.report("TrustedTerminalManager",
                    "initialize", errorCode, stat);
        }
        return result;
    }

    /**
     * Returns the cached or newly built module for the requested interface. It returns null when
     * the class is null (101), unmapped (102) or cannot be instantiated (103, 104). Codes are only
     * logged, never returned to the caller.
     */
    public ITrustedModule getModule(Class<?> moduleClass) {
        ITrustedModule module = null;
        int result = 0;
        // The loop body runs once; while(true) only gives every outcome a block to leave with
        // break.
        while (true) {
            if (moduleClass == null) {
                result = 101;
                break;
            }

            // Fast path without the lock for modules that are already cached.
            module = moduleMap.get(moduleClass);
            if (module != null) {
                result = 0;
                break;
            }

            Class<?> moduleImplClass = clazzMap.get(moduleClass);
            if (moduleImplClass == null) {
                result = 102;
                break;
            }

            synchronized (LOCK) {
                // Re-check under the lock, because another thread may have finished building this
                // module while this one waited.
                module = moduleMap.get(moduleClass);
                if (module != null) {
                    result = 0;
                    break;
                }

                try {
                    String msg = "可信模块管理器新建实例：" + moduleClass.toString();
                    LogHolder.logger.e("SEC_SDK-ttm", msg);

                    module = (ITrustedModule) moduleImplClass.newInstance();
                    } catch (InstantiationException e) {
                    result = 103;
                    break;
                    } catch (IllegalAccessException e) {
                    result = 104;
                    break;
                }

                String msg = "可信模块管理器初始化实例：" + moduleClass.toString();
                LogHolder.logger.e("SEC_SDK-ttm", msg);

                // A module whose initialize returns nonzero is not cached, so the next getModule
                // call builds and initializes a fresh instance.
                result = module.initialize(mContext);
                if (result != 0) {
                    break;
                }
                moduleMap.put(moduleClass, module);

                msg = "可信模块管理器构造实例成功：" + moduleClass.toString();
                LogHolder.logger.e("SEC_SDK-ttm", msg);

                break;
                }
        }

        if (result != 0) {
            String msg = "获取模块失败：" + result;
            LogHolder.logger.e("SEC_SDK-ttm", msg);
        } else {
            String msg = "获取模块成功: " + moduleClass.getName();
        }

        return module;
    }

    public String getVersion() {
        return "";
    }
}
