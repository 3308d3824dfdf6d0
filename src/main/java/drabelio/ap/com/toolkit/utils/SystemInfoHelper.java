/*
 * Forwards a system property lookup to SystemPropertyUtils.getProperty, which returns the given
 * default on failure.
 */
package drabelio.ap.com.toolkit.utils;

/**
 * 系统信息工具类
 */
public class SystemInfoHelper {

    public static String getSystemProperty(String key, String defaultValue) {
        return SystemPropertyUtils.getProperty(key, defaultValue);
    }
}
