package app.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A local file as an InitTarget.
 */
public final class File implements InitTarget {
    public final String path;
    private RandomAccessFile file;

    public File(String path) throws IOException {
        this.path = path;
        this.file = new RandomAccessFile(path, "r");
    }

    @Override
    public long size() throws IOException {
        return file.length();
    }

    @Override
    public synchronized void read(long offset, byte[] buffer, int length) throws IOException {
        file.seek(offset);
        file.readFully(buffer, 0, length);
    }

    @Override
    public void close() throws IOException {
        RandomAccessFile f = file;
        file = null;
        if (f != null) {
            f.close();
        }
    }

    @Override
    public String toString() {
        return "File(" + path + ")";
    }
}
