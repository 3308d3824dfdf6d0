/*
 * Forwards an action code and optional parameters to APSign.preColorInfo through a singleton and
 * wraps the outcome in SgomResult. The constructor only rejects a null context on first creation
 * and keeps nothing from it. An APSecException is caught: its error code goes into resCode and
 * resInfo stays empty, while success leaves resCode at 0.
 */
package com.alipay.deviceid.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.face.legacy.APSign;
import com.alipay.alipaysecuritysdk.modules.core.CommonUtils;
import com.alipay.alipaysecuritysdk.modules.core.LogHolder;

import java.util.Map;

public class SgomInfoClient {

    private static SgomInfoClient mInstance = null;

    /**
     * resCode 0 means success with resInfo from the SDK; a nonzero value comes from
     * APSecException.getErrorCode.
     */
    public static class SgomResult {

        /**
         * 更新返回info
         */
        public String resInfo;

        /**
         * 更新返回code
         */
        public int resCode;
    }

    private SgomInfoClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                "SgomInfoClient initialization error: context is null.");
        }

    }

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static SgomInfoClient getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SgomInfoClient.class) {
                if (mInstance == null) {
                    mInstance = new SgomInfoClient(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * A null or empty params map sends an empty extParams; otherwise CommonUtils.mapToString
     * flattens the map. The action is logged in hex.
     */
    public SgomResult updateSgomInfo(int action, Map<String, String> params) {
        LogHolder.logger.i("SEC_SDK-apdid", "updateSgomInfo called, action:" + Integer.toHexString(action));
        SgomResult result = new SgomResult();
        result.resCode = 0;
        result.resInfo = "";
        String extParams = "";
        if (params != null && !params.isEmpty()) {
            extParams = CommonUtils.mapToString(params);
        }
        LogHolder.logger.i("SEC_SDK-apdid", "prepare color info will called, params:" + extParams);
        try {
            result.resInfo = APSign.preColorInfo(action, extParams);
            LogHolder.logger.i("SEC_SDK-apdid", "prepare color info called, return info:" + result.resInfo);
        } catch (APSecException e) {
            result.resCode = e.getErrorCode();
            LogHolder.logger.i("SEC_SDK-apdid", "prepare color info called with exception, exception msg: " + e.getMessage());
        }
        return result;
    }
}
