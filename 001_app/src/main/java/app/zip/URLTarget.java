package app.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An http(s) url as an InitTarget: the size comes from a HEAD request, and every read is one
 * request with a Range header, which the server must answer with 206.
 */
public final class URLTarget implements InitTarget {
    public final String url;
    private long size = -1L;

    public URLTarget(String url) {
        this.url = url;
    }

    @Override
    public synchronized long size() throws IOException {
        if (size >= 0L) {
            return size;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("HEAD " + url + " failed: " + code);
            }
            long length = conn.getContentLengthLong();
            if (length < 0L) {
                throw new IOException("No content length: " + url);
            }
            size = length;
            return length;
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void read(long offset, byte[] buffer, int length) throws IOException {
        if (length == 0) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
            int code = conn.getResponseCode();
            if (code != 206) {
                throw new IOException("Range request " + url + " [" + offset + "+" + length + "] failed: " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                int done = 0;
                while (done < length) {
                    int n = in.read(buffer, done, length - done);
                    if (n < 0) {
                        throw new EOFException("Short range response: " + done + " of " + length);
                    }
                    done += n;
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "URLTarget(" + url + ")";
    }
}
