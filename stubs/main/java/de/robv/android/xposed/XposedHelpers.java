// Stand-in for the hook framework's XposedHelpers, which the host hands in. findAndHookMethod
// records a hook; callMethod calls a method as a hooked system does: before-hooks, the method
// unless a hook set a result, then after-hooks.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedHelpers {

    private static final Map<Member, List<XC_MethodHook>> sHooks = new ConcurrentHashMap<>();

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[count];
        for (int i = 0; i < count; i++) {
            types[i] = (Class<?>) parameterTypesAndCallback[i];
        }
        Method method;
        try {
            method = Class.forName(className, false, classLoader).getDeclaredMethod(methodName, types);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(className + "#" + methodName);
        }
        sHooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>())
                .add((XC_MethodHook) parameterTypesAndCallback[count]);
    }

    /** Drops every hook, as a freshly started system_server has none. */
    public static void unhookAll() {
        sHooks.clear();
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        Method method = findMethod(obj.getClass(), methodName, args);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = obj;
        param.args = args;
        List<XC_MethodHook> hooks = sHooks.getOrDefault(method, List.of());
        try {
            for (XC_MethodHook hook : hooks) {
                hook.beforeHookedMethod(param);
            }
            if (!param.returnEarly) {
                method.setAccessible(true);
                param.setResult(method.invoke(obj, param.args));
            }
            for (XC_MethodHook hook : hooks) {
                hook.afterHookedMethod(param);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Throwable th) {
            throw new RuntimeException(th);
        }
        return param.getResult();
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive()
                    ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
