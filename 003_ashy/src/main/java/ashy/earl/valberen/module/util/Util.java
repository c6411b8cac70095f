/*
 * Small helpers: closing without errors, reading the major number from a system property with a
 * cached result, calling UserHandle.myUserId through a reflectively cached method, and reading or
 * writing a whole file as a string.
 */
package ashy.earl.valberen.module.util;

import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import app.util.parcel.ParcelUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Util {

    /**
     * Any exception from close is swallowed; null is ignored.
     */
    public static void closeQuitly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * -100 means not yet computed. The first call replaces it with -1 so that later calls return
     * the cached value even when parsing failed.
     */
    private static int sCmVersion = -100;
    public static int getCmVersion(){
        if(sCmVersion == -100) sCmVersion = -1;
        else return sCmVersion;
        String version = SystemProperties.get("ro.cm.display.version", null);
        if(version == null) return sCmVersion;
        int i = 0;
        // The major number is the text before the first dot: "13.0-x" stops at index 2 and yields
        // 13. A string with no dot leaves the result at -1.
        for(; i < version.length(); i ++) if(version.charAt(i) == '.'){
            break;
        }
        // no '.' in the version string
        if( i == version.length()) return sCmVersion;
        version = version.substring(0, i);
        try{
            // A non-numeric prefix throws NumberFormatException, which is ignored, so the result
            // stays -1.
            return sCmVersion = Integer.valueOf(version);
        } catch (NumberFormatException ex){}
        return sCmVersion;
    }

    /**
     * current android userid
     */
    public static int myUserId(){
        final MethodCache<UserHandle, Integer> cache = mMethod_myUserId;
        // A stored failure is rethrown, so a missing method is looked up and logged only once.
        if(cache.exception != null)
            throw cache.exception;

        // Double-checked locking on the cache object, so the reflective search runs once even with
        // concurrent callers.
        if(cache.cachedMethod == null)
            synchronized (cache){
                if(cache.cachedMethod == null){
                    cache.cachedMethod = MethodCache.findMethod(UserHandle.class, cache.parameterTypes);
                    if(cache.cachedMethod == null) {
                        cache.exception = new RuntimeException(new NoSuchMethodException());
                        MethodCache.logAllMethods();
                    } else
                        cache.cachedMethod.setAccessible(true);
                }
            }
        final Object result;
        try {
            // myUserId is static, so the receiver argument is null.
            result = cache.cachedMethod.invoke(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A SecurityException from inside the call is rethrown unwrapped, so callers can catch
            // it directly.
            if(e.getCause() instanceof SecurityException) throw (SecurityException) e.getCause();
            throw new RuntimeException(e);
        } catch (Throwable fatal){
            throw new RuntimeException(fatal);
        }
        return (Integer) result;
    }

    /**
     * Built with no parameter types, so findMethod accepts only a zero-argument myUserId.
     */
    private static final MethodCache<UserHandle, Integer> mMethod_myUserId = new MethodCache<>();

    /**
     * Returns null when the file is null, missing or unreadable. Otherwise the bytes are decoded
     * with the platform default charset.
     */
    public static String readAsString(File file) {
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                fis = new FileInputStream(file);
                int nRead = 0;
                final byte[] data = new byte[1024];
                while ((nRead = fis.read(data)) != -1) {
                    os.write(data, 0, nRead);
                }
                return new String(os.toByteArray());
            } catch (final IOException e) {
            } finally {
                closeQuitly(fis);
                closeQuitly(os);
            }
        }
        return null;
    }

    /**
     * Creates missing parent directories and the file, then overwrites its contents. Returns true
     * only after a successful write. A null data argument throws NullPointerException, which is
     * not caught.
     */
    public static boolean writeToFile(File dstFile, String data) {
        if (dstFile == null) return false;
        File parent = dstFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e("jdoe", "writeToFile can't create dir:" + parent);
            return false;
        }
        FileOutputStream fos = null;
        try {
            if (!dstFile.exists() && !dstFile.createNewFile()) {
                Log.e("jdoe", "writeToFile can't create file:" + dstFile);
                return false;
            }
            fos = new FileOutputStream(dstFile);
            fos.write(data.getBytes());
            return true;
        } catch (final IOException e) {
        } finally {
            ParcelUtils.closeQuietly(fos);
        }
        return false;
    }
}
