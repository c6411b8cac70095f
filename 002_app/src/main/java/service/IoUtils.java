package service;

import java.io.Closeable;

/** Closing that never throws. */
public final class IoUtils {
    private IoUtils() {
    }

    public static void close(Closeable c) {
        closeQuietly(c);
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }
}
