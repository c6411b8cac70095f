/*
 * A DeflaterOutputStream whose flush pushes all buffered compressed data to the underlying stream
 * with a sync flush, reached through the four-argument Deflater.deflate that JavaDeflateCodec
 * looks up by reflection.
 */
package app.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class FlushingDeflaterOutputStream extends DeflaterOutputStream {
    @Override
    public void flush() throws IOException {
        if (!JavaDeflateCodec.deflateAvailable) {
            super.flush();
            return;
        }
        
        // When the deflater still holds unconsumed input, it is deflated and written until a call
        // yields nothing, so that data goes out ahead of the sync flush.
        if (!def.needsInput()) {
            int count;
            do {
                count = def.deflate(buf, 0, buf.length);
                out.write(buf, 0, count);
            } while (count > 0);
            out.flush();
        }
        
        try {
            int count;
            do {
                count = (Integer) JavaDeflateCodec.deflateMethod.invoke(
                        def, buf, 0, buf.length, Deflater.SYNC_FLUSH);
                out.write(buf, 0, count);
            } while (count > 0);
        } catch (IllegalArgumentException e) {
            throw new IOException("Can't flush");
        } catch (IllegalAccessException e) {
            throw new IOException("Can't flush");
        } catch (InvocationTargetException e) {
            throw new IOException("Can't flush");
        }

        super.flush();
    }
    
    public FlushingDeflaterOutputStream(OutputStream os, Deflater def) {
        super(os, def);
    }
}
