package com.alipay.zoloz.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.config.ConfigCenter;

import java.io.File;
import java.util.Locale;

public class AppUtils {
    final static String TAG = "LogServiceProxy";

    /**
     * Debug mode is on if a file named "drabelio" exists in the external cache dir, or if the package
     * is debuggable. A failed package lookup counts as not debuggable.
     */
    public static boolean isDebug(Context context) {

        // first check external cache dir for dynamic control
        if (context.getExternalCacheDir() != null) {
            final String textFileName = context.getExternalCacheDir().getAbsolutePath() + "/drabelio";
            BioLog.d(TAG, "externalCacheDir: " + textFileName);
            if (new File(textFileName).exists()) {
                BioLog.d(TAG, "isDebug: true");
                return true;
            }
        }

        // second check package debuggable flag
        try {
            boolean isDebug = (context.getPackageManager().getPackageInfo(context.getPackageName(),
                0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (isDebug) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads "hummerLocale" from the biz config. "zh-CN" gives Locale("zh", "CN") and "en-" gives
     * Locale("en"). "a-b-c", a bare "-" or a non-string value give no locale from config, so the
     * device's first locale is used.
     */
    public static Locale getHummerLocale(Context context) {
        Locale locale = null;
        if (ConfigCenter.getInstance().getBizConfig().get("hummerLocale") instanceof String) {
            String hummerLocaleStr = (String) ConfigCenter.getInstance().getBizConfig()
                    .get("hummerLocale");
            if (hummerLocaleStr != null && hummerLocaleStr.contains("-")) {
                String[] strings = hummerLocaleStr.split("-");
                if (strings.length == 2) {
                    locale = new Locale(strings[0], strings[1]);
                } else if (strings.length == 1) {
                    locale = new Locale(strings[0]);
                }
            } else if (hummerLocaleStr != null) {
                locale = new Locale(hummerLocaleStr);
            }
        }

        if (locale == null) {
            // Configuration.getLocales needs API 24 or later.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        return locale;
    }

    /**
     * Joins language and country with a hyphen, for example zh_CN becomes "zh-CN"; a locale with no
     * country gives the language alone, for example "en".
     */
    public static String getIETFLanguageTag(Locale locale) {
        String languageTag = locale.getLanguage();
        String country = locale.getCountry();
        if (languageTag != null && !TextUtils.isEmpty(country)) {
            languageTag += "-" + country;
        }
        return languageTag;
    }
}
