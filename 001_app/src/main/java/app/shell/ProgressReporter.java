package app.shell;

import android.os.SystemClock;

import java.io.File;

public abstract class ProgressReporter {
    public final int intervalMillis;
    /**
     * Volatile so another thread can cancel a running zip.
     */
    public volatile boolean cancelled = false;

    public ProgressReporter(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public abstract void onProgress(long done, long total, long file);

    public long bytesDone;
    public long totalBytes;
    public long lastReport = 0;
    public File file;

    /**
     * Reports at most once per interval, and the first call reports because lastReport starts at
     * 0. The third value is the output file's current length, so file must be set first.
     */
    public void addBytes(int delta) {
        bytesDone += delta;
        long now = SystemClock.uptimeMillis();
        if (now - lastReport > intervalMillis) {
            lastReport = now;
            onProgress(bytesDone, totalBytes, file.length());
        }
    }
}
