/*
 * Finds a method by name and parameter types through reflection, searching a class and then its
 * superclasses, and caches it so later calls invoke it directly. The first lookup runs under the
 * instance lock. If it fails, the failure is stored and rethrown on every later call without
 * searching again, and every declared method with that name is logged to help explain the
 * mismatch.
 */
package ashy.earl.valberen.module.util;

import app.binding.ParcelDecoder;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import reflect.AnyType;

public class MethodCache<Clazz, Return> {
    /**
     * Volatile so a thread that sees it non-null outside the lock also sees the setAccessible call
     * made before it was stored.
     */
    public volatile Method cachedMethod;
    public final Class clazz;
    public RuntimeException exception;
    public final String methodName;
    public final Class[] parameterTypes;

    public MethodCache(Class type, String name, Class... parameterTypes) {
        this.clazz = type;
        this.methodName = name;
        this.parameterTypes = parameterTypes;
    }

    /**
     * An empty types array matches only a method with no parameters; otherwise the counts must be
     * equal and each type must be identical or AnyType. For example, types AnyType and int match
     * foo(String, int) but not foo(String, long).
     */
    public static Method findMethod(Class<?> type, String name, Class<?>... types) {
        if (type == null || TextUtils.isEmpty(name)) {
            return null;
        }
        loop0: for (Method method : type.getDeclaredMethods()) {
            if (name.equals(method.getName())) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (types.length != 0) {
                    if (types.length != parameterTypes.length) {
                        continue;
                    } else {
                        // AnyType matches a parameter of any type
                        for (int i = 0; i < types.length; i++) {
                            if (types[i] != parameterTypes[i] && types[i] != AnyType.class) {
                                continue loop0;
                            }
                        }
                        return method;
                    }
                } else if (parameterTypes == null || parameterTypes.length == 0) {
                    return method;
                }
            }
        }
        // Methods declared on Object itself are never searched; for an interface the superclass is
        // null, so the recursive call returns null at its first check.
        Class<?> superclass = type.getSuperclass();
        if (superclass != Object.class) {
            return findMethod(superclass, name, types);
        }
        return null;
    }

    /**
     * Lists only methods declared on type itself, not on its superclasses, and writes each one to
     * both loggers.
     */
    public static void findMethodsByName(Class<?> type, String name) {
        ArrayList methods = null;
        if (!TextUtils.isEmpty(name)) {
            methods = new ArrayList();
            for (Method method : type.getDeclaredMethods()) {
                if (name.equals(method.getName())) {
                    methods.add(method);
                }
            }
        }
        if (methods == null || methods.isEmpty()) {
            ParcelDecoder.logVerbose("MethodCache", null, "no method found by name:".concat(name), null);
            Log.e("MethodCache", "no method found by name:".concat(name));
            return;
        }
        ParcelDecoder.logVerbose("MethodCache", null, "-------------------------------------------------\n" + name + " for " + type, null);
        Log.e("MethodCache", "-------------------------------------------------\n" + name + " for " + type);
        for (Object method : methods) {
            ParcelDecoder.logVerbose("MethodCache", null, " - " + method, null);
            Log.e("MethodCache", " - " + method);
        }
    }

    @Keep
    private void notExist() {
        throw new RuntimeException("stub!");
    }

    /**
     * target is the receiver handed to Method.invoke, so null works for static methods, as in
     * Util.myUserId.
     */
    public final Object invoke(Parcelable target, Object... args) {
        if (this.exception != null) {
            throw this.exception;
        }
        if (this.cachedMethod == null) {
            synchronized (this) {
                if (this.cachedMethod == null) {
                    Method method = findMethod(this.clazz, this.methodName, this.parameterTypes);
                    if (method == null) {
                        this.exception = new RuntimeException(new NoSuchMethodException());
                        findMethodsByName(this.clazz, this.methodName);
                    } else {
                        method.setAccessible(true);
                        this.cachedMethod = method;
                    }
                }
            }
            // Another thread may have stored the failure while this one waited for the lock, so
            // this check after the block rethrows it.
            if (this.cachedMethod == null) {
                throw this.exception;
            }
        }
        try {
            return this.cachedMethod.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A SecurityException thrown by the called method is rethrown unwrapped; any other
            // failure, including a wrong argument count, surfaces as a RuntimeException.
            if (e.getCause() instanceof SecurityException) {
                throw ((SecurityException) e.getCause());
            }
            throw new RuntimeException(e);
        } catch (Throwable th) {
            throw new RuntimeException(th);
        }
    }
}
