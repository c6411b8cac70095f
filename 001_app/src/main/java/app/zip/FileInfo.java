package app.zip;

import java.io.EOFException;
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
    private boolean eof;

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

    /**
     * Raw deflate data (nowrap) needs one extra dummy byte after the end of the input, as
     * ZipFile's own inflater stream gives it.
     */
    @Override
    protected void fill() throws IOException {
        if (eof) {
            throw new EOFException("Unexpected end of ZLIB input stream");
        }
        len = in.read(buf, 0, buf.length);
        if (len == -1) {
            buf[0] = 0;
            len = 1;
            eof = true;
        }
        inf.setInput(buf, 0, len);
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
