/*
 * Abstract base for stream codecs: subclasses wrap an input or output stream with decompression or
 * compression and report through isSupported whether their backing implementation can be used.
 */
package app.compression;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public abstract class CompressionCodec {
    public String name;
    
    public abstract InputStream wrapInput(InputStream inputStream) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
    
    public abstract OutputStream wrapOutput(OutputStream outputStream) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
    
    public abstract boolean isSupported();
}
