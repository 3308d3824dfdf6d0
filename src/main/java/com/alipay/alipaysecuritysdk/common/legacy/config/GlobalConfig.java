package com.alipay.alipaysecuritysdk.common.legacy.config;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.SwitchConfigStore;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Global switch lookups. A value from the ConfigService takes precedence; when the service is
 * absent or returns an empty value, the default in the "switch" namespace of SwitchConfigStore is
 * used. Also keeps a per-key Configuration map.
 */
public class GlobalConfig {

    private static Map<String, Configuration> configurationMap;

    static {
        // Runs before the defaults are stored, so the "public" Configuration exists as soon as the
        // class is loaded.
        initConfigurationMap();

        // Default values for the global switches
        SwitchConfigStore.put("switch", "secStoreDegradeSwitch", "1");
        SwitchConfigStore.put("switch", "secStoreRecallSwitch", "0");
        SwitchConfigStore.put("switch", "secStoreLocalInfoSwitch", "1");

        SwitchConfigStore.put("switch", "TDynamicDetectSwitch", "0");

        // JSON-valued switches are stored as strings and read through getGlobalSwitchJson or the
        // parent/child getGlobalSwitch.
        SwitchConfigStore.put("switch", "scp_framework_options_switch", "{\"main\":0}");
        SwitchConfigStore.put("switch", "edge_scp_framework_init", "0");
        SwitchConfigStore.put("switch", "edge_scp_framework_multi_worker", "1");
        SwitchConfigStore.put("switch", "edge_scp_framework_timer", "1");

        SwitchConfigStore.put("switch", "mm_fatal_switch", "0");
        SwitchConfigStore.put("switch", "mm_fatal_inline_hook_switch", "0");


        SwitchConfigStore.put("switch", "edge_device_color_update_switch", "0");
        SwitchConfigStore.put("switch", "edge_device_color_code", "");
        SwitchConfigStore.put("switch", "edge_detect_use_dvm", "1");
        SwitchConfigStore.put("switch", "edge_device_color_native", "0");
        SwitchConfigStore.put("switch", "edge_device_color_degrade", "0");

        SwitchConfigStore.put("switch", "sync_config_switch", "1");

        SwitchConfigStore.put("switch", "repack_switch", "1");
        SwitchConfigStore.put("switch", "rpc_config_timeout", "3600000");
        SwitchConfigStore.put("switch", "device_info_collect_config", "{\"m_ft\":[]}");
        SwitchConfigStore.put("switch", "edge_device_info_cache_threshold", "600000");

        SwitchConfigStore.put("switch", "edge_resource_manager_switch", "{\"main\":1000,\"pull\":{\"edgex\":[\"behavior\",\"strategy\",\"material\",\"event\"]}}");
        SwitchConfigStore.put("switch", "edge_resource_manager_gray_switch", "");

        SwitchConfigStore.put("switch", "edge_event_detect_switch", "{}");
        SwitchConfigStore.put("switch", "edge_event_detect_control_switch", "{}");
        SwitchConfigStore.put("switch", "edge_event_detect_full_monitor_config", "{\"17\":\"100\", \"18\":\"100\"}");
        SwitchConfigStore.put("switch", "edge_tads_upload_tscenterdata", "1");
        SwitchConfigStore.put("switch", "edge_tads_log_config", "{\"hit\":100, \"nohit\":1}");
        SwitchConfigStore.put("switch", "edge_vlc_multi_key_switch", "1");
        SwitchConfigStore.put("switch", "edge_vlc_op_distinct_call", "1");
        SwitchConfigStore.put("switch", "edge_auto_lua_switch","1");
        SwitchConfigStore.put("switch", "edge_lua_uplog", "1");
        SwitchConfigStore.put("switch", "edge_lua_collect_atomic_data", "0");
        SwitchConfigStore.put("switch", "edge_lua_native_switch", "1");

        SwitchConfigStore.put("switch", "edge_screen_capture_config", "1");
        SwitchConfigStore.put("switch", "edge_call_forward_switch_on", "1");
        SwitchConfigStore.put("switch", "scp_async_init_switch", "{\"uss\":1,\"bsd\":{\"async\":5000,\"uss\":1}}");


        SwitchConfigStore.put("switch", "edge_buleshield_si_pkg_hash","1");
        SwitchConfigStore.put("switch", "edge_buleshield_si_pkg_name","1");
        SwitchConfigStore.put("switch", "edge_buleshield_sign_switch","0");
        SwitchConfigStore.put("switch", "edge_buleshield_sign_degrade","0");
        SwitchConfigStore.put("switch", "apdid_do_first_swich","1");

        SwitchConfigStore.put("switch", "edge_tiny_cloud_interceptor_disable", "0");
        SwitchConfigStore.put("switch", "edge_tiny_cloud_function_disable", "0");
        SwitchConfigStore.put("switch", "edge_djy_dynamic_detecting_controller_switch",
                "{\"open\":\"1\",\"defaultExpire\":\"60\",\"concurrencyNum\":\"3\"}");

          // The binary literals are stored as decimal strings: 0b000_000_111 is 7 (lowest three
          // bits set), and 0b000_000_001 is 1.
          SwitchConfigStore.put("switch", "mraas_apsec_main_apdid_switch", String.valueOf(0b000_000_111));
          SwitchConfigStore.put("switch", "mraas_apsec_main_color_switch", String.valueOf(0b000_000_001));
          SwitchConfigStore.put("switch", "mraas_apsec_main_sign_switch", String.valueOf(0b000_000_111));
          SwitchConfigStore.put("switch", "mraas_apsec_main_flow_switch", String.valueOf(0b000_000_111));
    }

    /**
     * An empty key skips both lookups and returns "".
     */
    private static String getConfigValue(String key) {
        ConfigService configService = (ConfigService) ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        String val = "";
        if (CommonUtils.isNotEmpty(key)) {
            if (configService != null) {
                val = configService.getConfig(key);
            }

            if (CommonUtils.isEmpty(val)) {
                val = SwitchConfigStore.get("switch", key);
            }
        }
        return val;
    }

    /**
     * An empty key returns defaultValue without any lookup. Otherwise the looked-up string goes to
     * parseIntOrDefault together with defaultValue.
     */
    public static int getGlobalSwitchInt(String key, int defaultValue) {
        if (CommonUtils.isEmpty(key)) {
            return defaultValue;
        }
        ConfigService configService = (ConfigService) ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        String val = "";
        if (CommonUtils.isNotEmpty(key)) {
            if (configService != null) {
                val = configService.getConfig(key);
            }

            if (CommonUtils.isEmpty(val)) {
                val = SwitchConfigStore.get("switch", key);
            }
        }
        Log.d("CRL","111111111111 key+"+key+"+ value"+val);

        return CommonUtils.parseIntOrDefault(val, defaultValue);
    }

    public static boolean getGlobalSwitchBoolean(String key, boolean defaultValue) {
        if (CommonUtils.isEmpty(key)) {
            return defaultValue;
        }

        String val = getConfigValue(key);
        // "1" or "true" give true and "0" or "false" give false. Any other value, an empty one
        // included, returns defaultValue.
        if ("1".equals(val) || "true".equals(val)) {
            return true;
        }
        if ("0".equals(val) || "false".equals(val)) {
            return false;
        }

        return defaultValue;
    }

    public static String getGlobalSwitch(String key) {
        long start = System.currentTimeMillis();
        // This overload asks for the service under "public"; the other lookups pass "".
        ConfigService configService = (ConfigService) ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG);
        String val = "";
        if (CommonUtils.isNotEmpty(key)) {
            if (configService != null) {
                val = configService.getConfig(key);
            }

            if (CommonUtils.isEmpty(val)) {
                val = SwitchConfigStore.get("switch", key);
            }
        }

        String message = "global switch: {key: " + key + ", val: " + val + ", cost:"
                + (System.currentTimeMillis() - start) + "}";
        return val;
    }

    /**
     * An empty key parses defaultVal directly. A defaultVal that fails to parse throws to the
     * caller, here and in the catch below.
     */
    public static JSONObject getGlobalSwitchJson(String key, String defaultVal) {
        if (CommonUtils.isEmpty(key)) {
            return JSON.parseObject(defaultVal);
        }
        ConfigService configService = (ConfigService) ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        String val = "";
        if (CommonUtils.isNotEmpty(key)) {
            if (configService != null) {
                val = configService.getConfig(key);
            }

            if (CommonUtils.isEmpty(val)) {
                val = SwitchConfigStore.get("switch", key);
            }
        }

        try {
            // An empty value parses to null without throwing, so it takes defaultVal too.
            JSONObject json = JSON.parseObject(val);
            return json != null ? json : JSON.parseObject(defaultVal);
        } catch (Exception e) {
            return JSON.parseObject(defaultVal);
        }
    }

    /**
     * Builds the map only while it is null. Later calls leave existing entries, including any
     * added by setConfiguration.
     */
    private static void initConfigurationMap() {
        if (configurationMap == null) {
            configurationMap = new HashMap<String, Configuration>() {
                {
                    put("public", Configuration.getConfiguration(Locale.China, 0));
                }
            };
        }
    }

    public static void showConfiguration(String key) {
        initConfigurationMap();

        if (CommonUtils.isEmpty(key)) {
            // An empty key always maps to the "public" entry.
            key = "public";
        }

        Configuration config = configurationMap.get(key);

        if (config == null) {
            String message = key + ", configuration is null";
            LogHolder.logService.e("SEC_SDK-apdid", message);
            return;
        }

        String locale = "locale  : " + config.locale;
        String gateway = "gateway : " + config.gateway;
        String needUmid = "needUmid: " + config.needUmid;
        String secret = "secret  : " + config.secret;
        String envMode = "envMode : " + config.envMode;

    }

    public static void setConfiguration(String key, Configuration configuration) {
        initConfigurationMap();

        if (CommonUtils.isEmpty(key)) {
            key = "public";
        }

        // Replaces any earlier Configuration stored under the same key.
        configurationMap.put(key, configuration);
    }

    public static Configuration getConfiguration(String key) {
        initConfigurationMap();

        if (CommonUtils.isEmpty(key)) {
            key = "public";
        }

        Configuration configuration = configurationMap.get(key);

        if (configuration == null) {
            String message = key + ", configuration is null";
            LogHolder.logService.e("SEC_SDK-apdid", message);
        }

        // May return null. The miss is logged, but callers still have to check.
        return configuration;
    }

    /**
     * The runtime type of defaultVal selects the conversion: Boolean, Integer, Double, List (read
     * as strings) or JSONObject. Any other type, a null defaultVal, a missing childKey or a parse
     * error returns defaultVal. Example with no service override: parent "scp_async_init_switch",
     * child "uss", default 0 returns 1.
     */
    public static <T> T getGlobalSwitch(String parentKey, String childKey, T defaultVal) {
        ConfigService configService = (ConfigService) ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        String value = "";
        if (CommonUtils.isNotEmpty(parentKey)) {
            if (configService != null) {
                value = configService.getConfig(parentKey);
            }

            if (CommonUtils.isEmpty(value)) {
                value = SwitchConfigStore.get("switch", parentKey);
            }
        }
        // Also reached when parentKey is empty; in that case the store is queried with the empty
        // key.
        if(CommonUtils.isEmpty(value)){
            value=SwitchConfigStore.get("switch",parentKey);
        }
      
        JSONObject jsonRet = null;

        try {
            jsonRet = JSON.parseObject(value);
            if (jsonRet != null && jsonRet.containsKey(childKey)) {
                if (defaultVal instanceof Boolean) {
                    return (T) jsonRet.getBoolean(childKey);
                } else if (defaultVal instanceof Integer) {
                    return (T) jsonRet.getInteger(childKey);
                } else if (defaultVal instanceof Double) {
                    return (T) jsonRet.getDouble(childKey);
                } else if (defaultVal instanceof List) {
                    return (T) JSONObject.parseArray(jsonRet.getString(childKey), String.class);
                } else if (defaultVal instanceof JSONObject) {
                    return (T) jsonRet.getJSONObject(childKey);
                }
            }


        } catch (Exception e) {

        }

        return defaultVal;
    }
}
