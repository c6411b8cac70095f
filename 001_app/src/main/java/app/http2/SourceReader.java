package app.http2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import okhttp3.internal.Util;
import okio.BufferedSource;

/**
 * Reader over a BufferedSource; the decoding reader is created on the first read.
 */
public final class SourceReader extends Reader implements AutoCloseable {

    public InputStreamReader delegate;
    public final BufferedSource source;
    public final Charset charset;
    public boolean closed;

    public SourceReader(BufferedSource source, Charset charset) {
        this.source = source;
        this.charset = charset;
    }

    @Override
    public final void close() throws IOException {
        // Closing the delegate also closes its underlying stream; the source is closed directly
        // only if nothing was read.
        this.closed = true;
        Reader inputStreamReader = this.delegate;
        if (inputStreamReader != null) {
            inputStreamReader.close();
        } else {
            this.source.close();
        }
    }

    @Override
    public final int read(char[] cArr, int i, int i2) throws IOException {
        if (!this.closed) {
            Reader delegate = this.delegate;
            if (delegate == null) {
                BufferedSource source = this.source;
                // A byte order mark at the start of the source overrides the given charset.
                Charset charset = Util.readBomAsCharset(source, this.charset);
                delegate = new InputStreamReader(source.inputStream(),
                charset);
                this.delegate = (InputStreamReader) delegate;
            }
            return delegate.read(cArr, i, i2);
        }
        // Any read after close fails.
        throw new IOException("Stream closed");
    }

}
