/*
 * One eagerly created singleton shared across the SDK. Its values are plain fields. The
 * application context stays null until BioServiceManager.createInstance sets it.
 */
package com.alipay.zoloz.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings of the SDK: the application context, the server's RSA public key (Base64
 * X.509) that blob keys are sealed with, and the business config.
 */
public class ConfigCenter {

    private static final ConfigCenter sInstance = new ConfigCenter();

    private Context mApplicationContext;

    private String mRSAPublicKey;

    private final Map<String, Object> mBizConfig = new HashMap<>();

    public static ConfigCenter getInstance() {
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    public String getRSAPublicKey() {
        return mRSAPublicKey;
    }

    public void setRSAPublicKey(String rsaPublicKey) {
        mRSAPublicKey = rsaPublicKey;
    }

    /**
     * Returns the live map, so callers put and read config entries in place. Nothing here copies
     * or locks it.
     */
    public Map<String, Object> getBizConfig() {
        return mBizConfig;
    }
}
