/*
 * InflaterInputStream whose available() returns 0 while the inflater needs more input, instead of
 * the base class's nonzero answer before end of stream, and defers to the base otherwise.
 */
package app.compression;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class SafeInflaterInputStream extends InflaterInputStream {
    @Override
    public int available() throws IOException {
        return inf.needsInput() ? 0 : super.available();
    }

    public SafeInflaterInputStream(InputStream is, Inflater inf, int size) {
        super(is, inf, size);
    }
}
