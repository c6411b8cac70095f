/*
 * Codec that builds JZlib's ZInputStream and ZOutputStream by reflection, so the library is needed
 * only at run time; the static block loads both classes once and isSupported reports whether both
 * were found.
 */
package app.compression;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public final class JzlibCodec extends CompressionCodec {
    public static final Class outputStreamClass;
    public static final Class inputStreamClass;
    
    @Override
    public InputStream wrapInput(InputStream os) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Requires isSupported() to be true, because with a null class getConstructor throws
        // NullPointerException; builds the stream through the single InputStream constructor, then
        // calls setFlushMode with 2 on it.
        Class streamClass = inputStreamClass;
        
        InputStream inputStream = (InputStream) streamClass.getConstructor(new Class[]{InputStream.class})
                .newInstance(new Object[]{os});
        
        streamClass.getMethod("setFlushMode", new Class[]{Integer.TYPE})
                .invoke(inputStream, new Object[]{2});
        
        return inputStream;
    }
    
    @Override
    public OutputStream wrapOutput(OutputStream os) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class streamClass = outputStreamClass;
        
        // Uses the (OutputStream, int) constructor with 9 as the int, then calls setFlushMode with
        // 2, as wrapInput does.
        OutputStream outputStream = (OutputStream) streamClass.getConstructor(new Class[]{OutputStream.class, Integer.TYPE})
                .newInstance(new Object[]{os, Integer.valueOf(9)});
        
        streamClass.getMethod("setFlushMode", new Class[]{Integer.TYPE})
                .invoke(outputStream, new Object[]{2});
        
        return outputStream;
    }
    
    @Override
    public boolean isSupported() {
        return (outputStreamClass == null || inputStreamClass == null) ? false : true;
    }
    
    static {
        Class outputClass = null;
        Class inputClass = null;
        try {
            // If this lookup succeeds and the next one fails, outputStreamClass is set but
            // inputStreamClass stays null, and isSupported still reports false.
            outputClass = Class.forName("com.jcraft.jzlib.ZOutputStream");
            inputClass = Class.forName("com.jcraft.jzlib.ZInputStream");
        } catch (ClassNotFoundException e) {
            // classes not found stay null
        }
        outputStreamClass = outputClass;
        inputStreamClass = inputClass;
    }
}
