/*
 * Wraps the security SDK's device-token API behind a singleton bound to a context, with
 * callback-based init and update. The first initToken call configures and initializes
 * APSecuritySdk, then validates appName and appKeyClient, caches them in static fields, and sends
 * a bizData map to APDID.initToken or APDID.updateToken. The SDK's boolean callback is turned into
 * a token string and a STATUS_ code. When the token is empty, getTokenResult re-runs initToken
 * with the cached names. Environment and gateway setters are static and change the SDK
 * configuration globally.
 */
package com.alipay.deviceid.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.config.Locale;
import com.alipay.alipaysecuritysdk.face.legacy.APDID;
import com.alipay.alipaysecuritysdk.face.legacy.APSecuritySdk;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.ExactIdProvider;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class APDeviceTokenClient {

    /**
     * Environment codes for setEnvConfig; any value outside these falls back to online.
     */
    public static final int ENVIRONMENT_ONLINE = 0;

    public static final int ENVIRONMENT_DAILY = 1;

    public static final int ENVIRONMENT_PRE = 2;

    public static final int ENVIRONMENT_SIT = 3;

    public static final int ENVIRONMENT_AAA = 4;

    /**
     * Status codes passed to InitResultListener.onResult. STATUS_UNKNOWD reports an SDK callback
     * with status false; STATUS_MODULE_NOT_FOUND reports an exception thrown while calling APDID.
     */
    public static final int STATUS_OK = 0;

    public static final int STATUS_MODULE_NOT_FOUND = 4;

    public static final int STATUS_APPKEYCLIENT_EMPTY = 3;

    public static final int STATUS_APPNAME_EMPTY = 2;

    public static final int STATUS_UNKNOWD = 1;

    /**
     * Set only after SDK init returns without throwing, so a failed setup is tried again on the
     * next initToken call.
     */
    private boolean hasInited = false;

    private static APDeviceTokenClient deviceTokenClientInstance;

    private Context context = null;

    /**
     * Passed as the init key only when appName matches "zorro"; other app names keep the empty
     * key.
     */
    private static String DEEPSEC_BIZ_TOKEN = "YOUR_DEEPSEC_BIZ_TOKEN";

    private static String randomStr = "";

    /**
     * Last appName and appKeyClient that passed validation. They are static and shared by all
     * callers, and getTokenResult() reads them for its lookup and re-initialization.
     */
    private static String appNameCache = "";

    private static String appKeyClientCache = "";

    private AtomicBoolean isRepInitializing = new AtomicBoolean(false);

    public static class TokenResult {

        public String apdid;

        public String apdidToken;

        public String clientKey;
    }

    /**
     * The context is bound only on first creation; later calls return the existing client whatever
     * context they pass. A null context on the first call throws IllegalArgumentException.
     */
    public static APDeviceTokenClient getInstance(Context context) {
        if (deviceTokenClientInstance == null) {
            synchronized (APDeviceTokenClient.class) {
                if (deviceTokenClientInstance == null) {
                    deviceTokenClientInstance = new APDeviceTokenClient(context);
                }
            }
        }

        return deviceTokenClientInstance;
    }

    private APDeviceTokenClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                "DeviceTokenClient initialization error: context is null.");
        }
        this.context = context;
    }

    public static void setEnvConfig(int envConfig) {
        // Mode numbers do not follow the constant order: DAILY uses 3, PRE 1, SIT 2, AAA 4, and
        // ONLINE or any other value 0.
        switch (envConfig) {
        case ENVIRONMENT_DAILY:
            APSecuritySdk.getInstance().setConfiguration(Locale.China, 3);
            break;
        case ENVIRONMENT_PRE:
            APSecuritySdk.getInstance().setConfiguration(Locale.China, 1);
            break;
        case ENVIRONMENT_SIT:
            APSecuritySdk.getInstance().setConfiguration(Locale.China, 2);
            break;
        case ENVIRONMENT_AAA:
            APSecuritySdk.getInstance().setConfiguration(Locale.China, 4);
            break;
        case ENVIRONMENT_ONLINE:
        default:
            APSecuritySdk.getInstance().setConfiguration(Locale.China, 0);
        }

    }

    public static void setGatewayAddress(String gatewayServer) {
        // Builds a Configuration from the given gateway with mode 0 and applies it globally.
        APSecuritySdk.getInstance().setConfiguration(com.alipay.alipaysecuritysdk.common.legacy.config.Configuration
            .createConfiguration(gatewayServer, 0));
    }


    /**
     * 初始化操作，初始化完成之后，通过回调返回结果
     */
    public void initToken(String appName, String appKeyClient, InitResultListener listener) {
        // Passes isUpdate false and no context parameters, so bizData carries only appKeyClient
        // and appchannel.
        initToken(appName, appKeyClient, null, false, listener);
    }

    public void initToken(String appName, String appKeyClient, Map<String, String> contextParam,
                          InitResultListener listener) {
        initToken(appName, appKeyClient, contextParam, false, listener);
    }

    /**
     * 更新全局环境
     */
    public void setConfiguration(String tokenName, Configuration configuration) {
        // configuration must be non-null, because its fields are read for the log before it is
        // stored.
        LogHolder.logger.i("SEC_SDK-sdk", "set local: " + configuration.locale
            + ", gateway:" + configuration.gateway + ", env:" + configuration.envMode);
        GlobalConfig.setConfiguration(tokenName, configuration);
    }

    public void updateToken(String appName, String appKeyClient, Map<String, String> contextParam,
                            InitResultListener listener) {
        initToken(appName, appKeyClient, contextParam, true, listener);
    }


    /**
     * Shared body of initToken and updateToken. The result reaches listener either directly for
     * validation or call failures, or from the APDID callback; with a null listener every result
     * is dropped.
     */
    private void initToken(String appName, String appKeyClient, Map<String, String> contextParam,
                           boolean isUpdate, InitResultListener listener) {
        try {
            // SDK setup runs before validation, so even an empty appName triggers init on the
            // first call; exceptions here are only printed and do not stop the token request.
            if (!hasInited) {
                String key = "";
                // An appName matching "zorro" switches the locale to FinTech and supplies
                // DEEPSEC_BIZ_TOKEN as key; all others use Locale.China.
                if (CommonUtils.isMatch(appName, "zorro")) {
                    key = DEEPSEC_BIZ_TOKEN;
                    APSecuritySdk.getInstance().setConfiguration(appName, Locale.FinTech, 0);
                } else {
                    APSecuritySdk.getInstance().setConfiguration(appName, Locale.China, 0);
                }
                APSecuritySdk.getInstance().init(context, appName, key);
                hasInited = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (CommonUtils.isEmpty(appName)) {
            if (listener != null) {
                listener.onResult("", STATUS_APPNAME_EMPTY);
            }
            return;
        }

        if (CommonUtils.isEmpty(appKeyClient)) {
            if (listener != null) {
                listener.onResult("", STATUS_APPKEYCLIENT_EMPTY);
            }
            return;
        }
        // Cached only after both values pass the emptiness checks, so a rejected call leaves the
        // previous cache intact.
        appKeyClientCache = appKeyClient;
        appNameCache = appName;

        // The request parameters that APDID sends with the token init or update.
        Map<String, String> bizData = new HashMap<String, String>();
        bizData.put("appKeyClient", appKeyClient);
        bizData.put("appchannel", "openapi");

        // md5 and traceid are added only when contextParam has entries, and a missing one is
        // stored as an empty string instead of being left out. For example, {md5=x} gives md5=x
        // and an empty traceid.
        if (contextParam != null && contextParam.size() > 0) {

            String md5 = contextParam.get("md5");
            String traceid = contextParam.get("traceid");
            if (md5 == null) {
                md5 = "";
            }
            if (traceid == null) {
                traceid = "";
            }
            bizData.put("md5", md5);
            bizData.put("traceid", traceid);

        }


        try {
            if (isUpdate) {
                APDID.updateToken(appName, bizData,
                    new com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener() {
                        @Override
                        public void onResult(Boolean status,
                                             com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult tokenResult,
                                             String extended) {
                            if (listener == null) {
                                return;
                            }
                            // On success only apdidToken is forwarded to the caller's listener.
                            if (status) {
                                listener.onResult(tokenResult.apdidToken, STATUS_OK);
                            } else {
                                LogHolder.logger.i("SEC_SDK-apdid", "init apdid failed " + extended);
                                listener.onResult("", STATUS_UNKNOWD);
                            }
                        }
                    });
            } else {
                APDID.initToken(appName, bizData,
                    new com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener() {
                        @Override
                        public void onResult(Boolean status,
                                             com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult tokenResult,
                                             String extended) {
                            if (listener == null) {
                                return;
                            }
                            if (status) {
                                listener.onResult(tokenResult.apdidToken, STATUS_OK);
                            } else {
                                LogHolder.logger.i("SEC_SDK-apdid", "init apdid failed " + extended);
                                listener.onResult("", STATUS_UNKNOWD);
                            }
                        }
                    });
            }
        } catch (Exception e) {
            // Any exception thrown while calling APDID is reported as STATUS_MODULE_NOT_FOUND with
            // an empty token.
            if (listener != null) {
                listener.onResult("", STATUS_MODULE_NOT_FOUND);
            }
        }
    }


    /**
     * 根据默认 tokenName 获取设备的 apdid 根环
     */
    public TokenResult getTokenResult() {
        return getTokenResult(appNameCache);
    }

    /**
     * 根据 tokenName 获取设备的 apdid 根环
     */
    public TokenResult getTokenResult(String tokenName) {
        // Only apdidToken is ever filled; apdid and clientKey stay empty. An exception from APDID,
        // including a null result, leaves the token empty.
        TokenResult tokenResult = new TokenResult();
        tokenResult.apdid = "";
        tokenResult.clientKey = "";
        tokenResult.apdidToken = "";
        try {
            tokenResult.apdidToken = APDID.getTokenResult(tokenName).apdidToken;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty token with usable cached names triggers initToken with a listener that ignores
        // the outcome. The empty result is still returned now, so the caller has to read again
        // later.
        if (tokenResult.apdidToken == null || "".equals(tokenResult.apdidToken)) {
            if (appNameCache != null && appKeyClientCache != null && !"".equals(appNameCache)
                && !"".equals(appKeyClientCache)) {
                //token 为空时用缓存的参数重新初始化
                initToken(appNameCache, appKeyClientCache, new InitResultListener() {
                    @Override
                    public void onResult(String deviceToken, int status) {
                    }
                });
            } else {
                tokenResult.apdidToken = "";
            }
        } else {
            LogHolder.logger.i("SEC_SDK-apdid", "gettoken " + appNameCache);
        }
        return tokenResult;

    }

    /**
     * 获取当前 ExactID
     */
    public String getExactID(Context context) {
        // Returns null for a null context but an empty string when ExactIdProvider throws, so
        // callers can tell the two cases apart.
        if (context == null) {
            return null;
        }
        try {
            return ExactIdProvider.getExactId(context);
        } catch (Throwable e) {
            return "";
        }
    }

    public interface InitResultListener {

        /**
         * deviceToken is empty whenever status is not STATUS_OK.
         */
        void onResult(String deviceToken, int status);
    }



}
