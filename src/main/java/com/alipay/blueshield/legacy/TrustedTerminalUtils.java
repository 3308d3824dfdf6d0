/*
 * Optionally warms up the trusted terminal on a background executor and decides which
 * initialization results get reported. preInit claims a static flag atomically and clears it again
 * when the switch is 0 or the task could not be submitted, so a later call may try again. The
 * submitted task obtains the manager with an empty auth code and preloads the modules selected by
 * bits of the switch.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.core.ExecutorHolder;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 终端可信预热类
 */
public class TrustedTerminalUtils {
    private static AtomicBoolean isPreInited = new AtomicBoolean(false);

    /**
     * Read once at class load. 0 disables success sampling, 10000 reports every success, and
     * values in between are the share per 10000 of successes to report.
     */
    private static int sampleRate = GlobalConfig.getGlobalSwitchInt("edge_buleshield_sample_switch", 0);

    public static void preInit(final Context context) {
        // getAndSet claims the run; a concurrent second caller sees true and returns at once.
        if (isPreInited.getAndSet(true)) {
            return;
        }
        final int preInitSwitch = GlobalConfig.getGlobalSwitchInt("edge_buleshield_preinit_switch", 0);
        String msg = "TTM pre init begin: " + preInitSwitch;

        // A zero switch short-circuits, so nothing is scheduled and the flag is reset.
        boolean succ = preInitSwitch != 0 && preInitInternal(context, preInitSwitch);

        // succ only means the task was queued; it does not show whether the manager or any module
        // initialized.
        if (!succ) {
            isPreInited.set(false);
        }
        msg = "TTM pre init end: " + succ;
    }

    private static boolean preInitInternal(final Context context, final int preInitSwitch) {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TrustedTerminalManager ttManager = TrustedTerminalManager.getInstance(context, "");
                    if (ttManager == null) {
                        return;
                    }
                    // Bit 0x1 preloads ITrustedSignatureModule, 0x2 IEvelopeCryptoModule and 0x4
                    // IDynamicCryptoModule; for example, a switch of 5 loads the signature and
                    // dynamic crypto modules.
                    if ((preInitSwitch & 0x1) == 0x1) {
                        ttManager.getModule(ITrustedSignatureModule.class);
                    }
                    if ((preInitSwitch & 0x2) == 0x2) {
                        ttManager.getModule(IEvelopeCryptoModule.class);
                    }
                    if ((preInitSwitch & 0x4) == 0x4) {
                        ttManager.getModule(IDynamicCryptoModule.class);
                    }
                }
            };

            ExecutorHolder.getInstance().executor.execute(runnable);
            return true;
        } catch (Throwable th) {
            String msg = "TTM pre init failed: ";
            LogHolder.logger.e("SEC_SDK-ttm", msg, th);
        }
        return false;
    }

    /**
     * Nonzero codes are always sampled. For 0 with sampleRate 250, an integer in 0..9999 is drawn
     * and the result is reported when it is below 250, about 2.5 percent of successes.
     */
    public static boolean shouldSample(int errorCode) {
        if (errorCode != 0) {
            return true;
        }
        try {
            if (sampleRate == 0) {
                return false;
            }
            if (sampleRate == 10000) {
                return true;
            }
            int random = (int) (Math.random() * 10_000);
            return random < sampleRate;
        } catch (Exception e) {
            LogHolder.logger.e("SEC_SDK-ttm", e);
            return false;
        }
    }
}
