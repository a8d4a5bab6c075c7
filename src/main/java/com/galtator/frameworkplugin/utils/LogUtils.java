/*
 * Debug logging is switched by a system property that is read once and cached. Error logging is
 * always on.
 */
package com.galtator.frameworkplugin.utils;

import android.util.Log;

public class LogUtils {
    /**
     * Null until the first debug call reads the property. After that the cached value is used.
     */
    private static Boolean isLog = null;

    private static boolean logEnable() {
        if (isLog != null)
            return isLog;
        return isLog = "1".equals(SystemUtils.getSystemProperty("ro.logcat.enable","0"));
    }

    public static void d(String msg) {
        if (logEnable()) {
            Log.d(PluginConstants.TAG, msg);
        }
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(PluginConstants.TAG, msg, throwable);
    }
}
