/*
 * Looks up a method once, by name and exact parameter types, on a class or its superclasses, then
 * caches it for repeated reflective calls. The first invoke does the search under a lock. On
 * success it stores the method made accessible; on failure it stores an exception that this and
 * every later invoke throw without searching again.
 */
package ashy.earl.valberen.module.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.device.DeviceCommands;
import eval.EvalException;

public class MethodCache<Clazz, Return> {
    private final Class clazz;
    private final String methodName;
    private final Class[] parameterTypes;
    /**
     * Volatile so that the unlocked null check in invoke sees a method stored by another thread.
     */
    private volatile Method cachedMethod;
    private RuntimeException exception;
    
    public MethodCache(Class clazz, String methodName, Class... parameterTypes) {
        this.clazz = clazz;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }
    
    @DeviceCommands
    private void notExist() {
        throw new RuntimeException("stub!");
    }
    
    /**
     * Compares by class identity, so a subtype, or a boxed type against a primitive, does not
     * match. An expected entry of EvalException matches any type at that position. Null or empty
     * expected types match only methods with no parameters. Each comparison is also logged.
     */
    private static boolean matchParameterTypes(Class[] m1, Class[] m2) {
        if (m1 == null || m1.length == 0) {
            return m2 == null || m2.length == 0;
        } else {
            if (m1.length != m2.length) {
                return false;
            }
            
            for (int i = 0; i < m1.length; i++) {
                Log.w("ddd", "-> " + m1[i] + " vs " + m2[i]);
                if (m1[i] != m2[i] && !(m1[i] == EvalException.class)) {
                    return false;
                }
            }
                    
            return true;
        }
    }
    
    private static Method findMethod2(Class clazz, String methodName, Class... parameterTypes) {
        if (clazz == null || TextUtils.isEmpty(methodName)) {
            return null;
        }
        
        // getDeclaredMethods includes private members but not inherited ones, hence the walk up
        // the hierarchy below. The first match in array order wins.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (methodName.equals(method.getName()) &&
                    matchParameterTypes(parameterTypes, method.getParameterTypes())) {
                return method;
            }
        }
        
        clazz = clazz.getSuperclass();
        // Object's own methods are never searched. For an interface, getSuperclass returns null,
        // and the next call returns null at its first check.
        if (clazz == Object.class) {
            return null;
        } else {
            return findMethod2(clazz, methodName, parameterTypes);
        }
    }
    
    private static List findMethodsByName(Class clazz, String methodName) {
        if (clazz == null || TextUtils.isEmpty(methodName)) {
            return null;
        }
        
        List list = new ArrayList();
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                list.add(method);
            }
        }
        
        return list;
    }
    
    private static void logMethodsByName(Class clazz, String methodName) {
        List mlist = findMethodsByName(clazz, methodName);
        if (mlist == null || mlist.isEmpty()) {
            Log.e("MethodCache", "no method found by name:" + methodName);
            return;
        }
        
        Log.e("MethodCache", "-------------------------------------------------\n" +
                methodName + " for " + clazz);
        for (Iterator it = mlist.iterator(); it.hasNext();) {
            Log.e("MethodCache", " - " + it.next());
        }
    }
    
    public Object invoke(Object receiver, Object... args) {
        if (this.exception != null) {
            throw exception;
        }
        
        if (cachedMethod == null) {
            synchronized(this) {
                // Re-checked inside the lock so that only one thread searches. A thread that lost
                // the race finds either the cached method or the stored exception.
                if (cachedMethod == null && exception == null) {
                    Method method = findMethod2(clazz, methodName, parameterTypes);
                    if (method == null) {
                        exception = new RuntimeException(new NoSuchMethodException());
                        // Lists the same-named methods declared on the class itself, to show which
                        // signatures existed.
                        logMethodsByName(clazz, methodName);
                    } else {
                        method.setAccessible(true);
                        cachedMethod = method;
                    }
                }
            }
            if (exception != null) {
                throw exception;
            }
        }
        
        try {
            // receiver is null for static methods. A SecurityException thrown by the target is
            // rethrown as is; every other failure, including the target's own exceptions, is
            // wrapped in a RuntimeException.
            return cachedMethod.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SecurityException) {
                throw ((SecurityException) e.getCause());
            } else {
                throw new RuntimeException(e);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
