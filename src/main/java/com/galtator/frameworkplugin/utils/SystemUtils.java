package com.galtator.frameworkplugin.utils;

public class SystemUtils {

    /** Reads android.os.SystemProperties, which is hidden, so it is called through reflection. */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Object value = ReflectUtils.invokeMethod(Class.forName("android.os.SystemProperties"), null,
                    "get", new Class[]{String.class, String.class}, new Object[]{key, defaultValue});
            if (value != null) {
                return (String) value;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
