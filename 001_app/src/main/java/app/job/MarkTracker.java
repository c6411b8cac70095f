/*
 * Collects named timestamps for one piece of work and logs them as a timeline. addMark records the
 * thread id and uptime until finish is called; after that, marks are refused with an error log.
 * dump copies the list under the lock, then logs the total span with the finish reason, followed
 * by each mark with its gap from the previous one.
 */
package app.job;

import android.os.Looper;
import android.os.SystemClock;

import app.binding.ParcelDecoder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 用于记录性能的工具类
 */
public final class MarkTracker {
    /**
     * Set when this tracker has finished its job.
     */
    public boolean finished;

    /**
     * Tracker's tag.
     */
    public final String tag;
    /**
     * Recorded marks.
     */
    public final ArrayList marks = new ArrayList<>();
    public String finishReason;
    /**
     * Read through isDebugEnabled, which Job uses to decide whether to dump on finish.
     */
    public static boolean debugEnabled;

    static {
        Looper.getMainLooper().getThread();
    }

    public MarkTracker(String tag) {
        this.tag = tag;
    }

    public static boolean isDebugEnabled() {
        if (!debugEnabled && !ParcelDecoder.hasLogger()) {
            return false;
        }
        return true;
    }

    public final void addMark(String name) {
        // The mark is built before taking the lock, so its timestamp is the call time, not the
        // time the lock is acquired.
        TrackMark trackMark = new TrackMark(Thread.currentThread().getId(), SystemClock.uptimeMillis(), name);
        synchronized (this) {
            if (this.finished) {
                ParcelDecoder.logError("MarkTracker", null, "add mark after finished, mark:%s", name);
                return;
            }
            marks.add(trackMark);
        }
    }

    public final void finish(String reason) {
        synchronized (this) {
            if (this.finished) {
                ParcelDecoder.logError(this.tag, null, "already finished!", null);
                return;
            }
            this.finished = true;
            SystemClock.uptimeMillis();
        }

        this.finishReason = reason;
    }

    /**
     * 打印所有的标记计时点 <br/>
     *
     * @param accepted 输出前缀
     * @param isDebug  是否以较高的日志级别输出 <br/>
     */
    public final void dump(String accepted, boolean isDebug) {
        ArrayList all;
        synchronized (this) {
            // Copying under the lock lets the logging below run without holding it.
            all = new ArrayList<>(this.marks);
        }
        long start;
        long end;
        // With no marks the span is 0; otherwise it is the last time minus the first, e.g. marks
        // at 100, 130 and 175 log 75 ms.
        if (all.size() == 0) {
            end = 0;
        } else {
            start = ((TrackMark) all.get(0)).time;
            end = ((TrackMark) all.get(all.size() - 1)).time - start;
        }
        String format = String.format(Locale.CHINA, "%s(%-4d ms) %s", accepted, end, this.finishReason);
        if (isDebug) {
            ParcelDecoder.logVerbose(this.tag, null, format, null);
        } else {
            ParcelDecoder.logInfo(this.tag, format);
        }
        if (!all.isEmpty()) {
            start = ((TrackMark) all.get(0)).time;
            int i = 0;
            // Each line shows the gap from the previous mark and the recording thread id, so the
            // example above prints +0, +30 and +45.
            for (int size = all.size(); i < size; size = size) {
                TrackMark trackMark = (TrackMark) all.get(i);
                end = trackMark.time;
                format = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s", accepted, end - start, trackMark.threadId, trackMark.name);
                if (isDebug) {
                    ParcelDecoder.logError(this.tag, null, format, null);
                } else {
                    ParcelDecoder.logWarning(this.tag, null, format, null);
                }
                i++;
                start = end;
            }
        }
    }
}
