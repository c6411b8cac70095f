package app.zip;

import java.io.InputStream;

/**
 * An InputStream that counts what was read of a known total.
 */
public abstract class ProgressInputStream extends InputStream {
    public long bytesRead;
    public long totalBytes;
}
