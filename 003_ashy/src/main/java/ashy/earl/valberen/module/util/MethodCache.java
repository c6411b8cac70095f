/*
 * Finds by reflection a method named myUserId, with matching parameter types, on a class or its
 * superclasses. An instance holds the parameter types, the found Method or the failure, so a
 * caller can reuse them. findMethod does the search. logAllMethods logs every myUserId declared on
 * UserHandle, and Util calls it when the lookup fails.
 */
package ashy.earl.valberen.module.util;

import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import app.util.parcel.ParcelUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A helper to find a method and cache it.
 */
public class MethodCache<Clazz, Return> {
    public final Class[] parameterTypes;
    /**
     * Written by the caller after a lookup; stays null until a matching method is found.
     */
    public Method cachedMethod;
    /**
     * Set when the lookup fails, so callers can rethrow it instead of searching again.
     */
    public RuntimeException exception;
    public MethodCache(Class... parameterTypes){
        this.parameterTypes = parameterTypes;
    }

    public static Method findMethod(Class clazz, Class...parameterTypes){
        if(clazz == null
                || TextUtils.isEmpty("myUserId"))
            return null;
        for(Method m : clazz.getDeclaredMethods()){
            if("myUserId".equals(m.getName())){
                Class[] types = m.getParameterTypes();
                // With no parameter types asked for, the first zero-argument match is returned at
                // once.
                if(parameterTypes.length == 0)
                    if(types == null || types.length == 0)
                        return m;
                if(parameterTypes.length != types.length) continue;

                // The labeled block lets a mismatch skip the return and go on with the next
                // declared method.
                loop: {
                    for(int i = 0; i < parameterTypes.length; i ++){
                        // A ParcelUtils.class entry acts as a wildcard that matches any type in
                        // its position.
                        if(!(parameterTypes[i] == types[i] || parameterTypes[i] == ParcelUtils.class))
                            break loop;
                    }
                    //found.
                    return m;
                }
            }
        }
        Class parent = clazz.getSuperclass();
        // The search climbs one superclass per call and stops below Object. For an interface,
        // getSuperclass gives null, and the recursive call returns null at its first check.
        if(parent != Object.class)
            return findMethod(parent, parameterTypes);
        return null;
    }

    public static void logAllMethods(){
        final ArrayList<Method> list;
        // The name is a non-empty literal, so the list is always built here.
        if(TextUtils.isEmpty("myUserId")) list = null;
        else{
            list = new ArrayList<Method>();
            for(Method m : UserHandle.class.getDeclaredMethods()){
                if("myUserId".equals(m.getName())){
                    list.add(m);
                }
            }
        }
        if(list == null || list.isEmpty()){
            final String msg = "no method found by name:" + "myUserId";
            ParcelUtils.logError("MethodCache", msg);
            Log.e("MethodCache", msg);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("-------------------------------------------------\n");
        sb.append("myUserId").append(" for ").append(UserHandle.class);
        final String msg = sb.toString();
        ParcelUtils.logError("MethodCache", msg);
        Log.e("MethodCache", msg);
        for(Method m : list){
            final String line = " - " + m;
            ParcelUtils.logError("MethodCache", line);
            Log.e("MethodCache", line);
        }
    }

    private void notExist(){
        throw new RuntimeException("stub!");
    }
}
