package app.zip;

import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A deflated zip entry: inflates the raw range it is given. available() reports the bytes of the
 * uncompressed entry still to come.
 */
public final class FileInfo extends InflaterInputStream {
    public final PayloadEntry entry;
    private long produced;

    public FileInfo(RangeSource range, Inflater inflater, int bufferSize, PayloadEntry entry) {
        super(range, inflater, bufferSize);
        this.entry = entry;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            produced += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        if (super.available() == 0) {
            return 0;
        }
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, entry.size - produced));
    }

    @Override
    public void close() throws IOException {
        super.close();
        inf.end();
    }
}
