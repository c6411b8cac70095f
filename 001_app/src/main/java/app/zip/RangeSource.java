package app.zip;

import java.io.IOException;

/**
 * The bytes [start, end) of an InitFunction as a stream. Reads lock the source, because its
 * position is shared.
 */
public final class RangeSource extends ProgressInputStream {
    public final InitFunction source;
    public final long start;
    public final long end;
    private long pos;
    private final byte[] one = new byte[1];

    public RangeSource(InitFunction source, long start, long end) {
        this.source = source;
        this.start = start;
        this.end = end;
        this.pos = start;
        this.totalBytes = end - start;
    }

    @Override
    public int read() throws IOException {
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= end) {
            return -1;
        }
        int n = (int) Math.min(len, end - pos);
        if (n == 0) {
            return 0;
        }
        byte[] tmp = off == 0 ? b : new byte[n];
        synchronized (source) {
            source.fill(pos, n);
            source.readFully(n, tmp);
        }
        if (tmp != b) {
            System.arraycopy(tmp, 0, b, off, n);
        }
        pos += n;
        bytesRead += n;
        return n;
    }

    @Override
    public long skip(long n) {
        long k = Math.max(0L, Math.min(n, end - pos));
        pos += k;
        bytesRead += k;
        return k;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, end - pos);
    }
}
