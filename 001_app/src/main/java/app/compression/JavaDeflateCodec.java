/*
 * Codec on the JDK's Deflater and Inflater that counts as supported only when reflection finds the
 * four-argument Deflater.deflate taking a flush mode, which FlushingDeflaterOutputStream needs in
 * order to flush.
 */
package app.compression;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class JavaDeflateCodec extends CompressionCodec {
    public static final Method deflateMethod;
    public static final boolean deflateAvailable;
    
    @Override
    public InputStream wrapInput(InputStream os) {
        // Each call creates a fresh Inflater, read through a 512-byte input buffer.
        return new SafeInflaterInputStream(os, new Inflater(), 512);
    }
    
    @Override
    public OutputStream wrapOutput(OutputStream os) {
        return new FlushingDeflaterOutputStream(os, new Deflater(Deflater.DEFAULT_COMPRESSION));
    }
    
    @Override
    public boolean isSupported() {
        return deflateAvailable;
    }
    
    static {
        Method method = null;
        try {
            method = Deflater.class.getMethod("deflate", new Class[]{byte[].class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
        } catch (SecurityException e) {
            // method stays null
        } catch (NoSuchMethodException e2) {
            // method stays null
        }
        // A SecurityException or a missing method leaves method null, which makes deflateAvailable
        // false.
        deflateMethod = method;
        deflateAvailable = method != null;
    }
}
