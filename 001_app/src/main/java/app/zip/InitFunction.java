package app.zip;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;

/**
 * A read window over an InitTarget with one read position. fill(pos, length) makes the bytes from
 * pos on available and moves the position to pos; the window holds at most MAX_WINDOW bytes and
 * is shifted back when it would run past the end, so fill(size - 22, 65535) also covers the bytes
 * before pos (the zip end record search scans backwards). readFully reads on from the position,
 * refilling when it leaves the window.
 */
public final class InitFunction implements Closeable {
    /** Scratch buffer for skipping bytes. */
    public static final byte[] ZEROS = new byte[1024];
    static final int MIN_WINDOW = 65536;
    static final int MAX_WINDOW = 1 << 20;

    public final InitTarget target;
    public byte[] window = new byte[0];
    public long windowStart;
    public int validLength;
    public long position;
    private long size = -1L;

    public InitFunction(InitTarget target) {
        this.target = target;
    }

    private long size() throws IOException {
        if (size < 0L) {
            size = target.size();
        }
        return size;
    }

    public synchronized void fill(long pos, long length) throws IOException {
        long total = size();
        if (pos < 0L || pos > total) {
            throw new EOFException("fill out of range: " + pos + " of " + total);
        }
        long want = Math.max(MIN_WINDOW, Math.min(length, MAX_WINDOW));
        long end = Math.min(pos + want, total);
        long start = Math.max(0L, end - want);
        position = pos;
        if (start >= windowStart && end <= windowStart + validLength) {
            return;
        }
        int len = (int) (end - start);
        if (window.length < len) {
            window = new byte[len];
        }
        target.read(start, window, len);
        windowStart = start;
        validLength = len;
    }

    public synchronized void readFully(int count, byte[] dst) throws IOException {
        int done = 0;
        while (done < count) {
            long offset = position - windowStart;
            if (offset < 0L || offset >= validLength) {
                fill(position, count - done);
                offset = position - windowStart;
                if (offset >= validLength) {
                    throw new EOFException("read past end at " + position);
                }
            }
            int n = (int) Math.min(count - done, validLength - offset);
            System.arraycopy(window, (int) offset, dst, done, n);
            done += n;
            position += n;
        }
    }

    @Override
    public void close() throws IOException {
        target.close();
    }
}
