/*
 * Reads Android system properties by reflection on android.os.SystemProperties. Any failure to
 * find the class or method, or to invoke it, returns the caller's default.
 */
package drabelio.ap.com.toolkit.utils;

import java.lang.reflect.Method;

/**
 * 系统属性读取工具类
 */
public class SystemPropertyUtils {

    /**
     * 通过反射读取 android.os.SystemProperties
     * @return 属性值，未设置或读取失败时返回 defaultValue
     */
    public static String getProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            // get is a static method, so invoke is given null as the receiver.
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
