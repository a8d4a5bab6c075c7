/*
 * Reflection helpers that call declared methods and constructors and read or write fields, forcing
 * access on each. Every exception is logged and swallowed. Methods that return a value give null
 * on failure, so callers must check for null.
 */
package com.galtator.frameworkplugin.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * Only methods declared on cls itself are found, not inherited ones. Pass null obj for a
     * static method.
     */
    public static Object invokeMethod(Class cls, Object obj, String methodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            Method method = cls.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null parameterTypes is treated as an empty array by getDeclaredConstructor, so null, null
     * selects the no-arg constructor.
     */
    public static Object newInstance(Class cls, Class<?>[] parameterTypes, Object[] args) {
        try {
            Constructor constructor = cls.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches cls, then exactly one superclass level. If both lack the field, the outer catch
     * logs it and nothing is set. Boxed values are unboxed for primitive fields.
     */
    public static void setField(Class cls, Object obj, String fieldName, Object value) {
        try {

            Field field = null;
            try {
                field = cls.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            if (field == null) {
                Class superClass = cls.getSuperclass();
                field = superClass.getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same two-level lookup. Null is returned both on failure and when the field really
     * holds null.
     */
    public static Object getField(Class cls, Object obj, String fieldName) {
        try {
            Field field = null;
            try {
                field = cls.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            if (field == null) {
                Class superClass = cls.getSuperclass();
                field = superClass.getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
