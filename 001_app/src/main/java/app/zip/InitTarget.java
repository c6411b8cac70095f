package app.zip;

import java.io.Closeable;
import java.io.IOException;

/**
 * Random-access bytes a zip is read from: a local file or an http(s) url.
 */
public interface InitTarget extends Closeable {
    /** The total length in bytes. */
    long size() throws IOException;

    /** Reads exactly length bytes at offset into buffer from index 0. */
    void read(long offset, byte[] buffer, int length) throws IOException;
}
