package task;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Timing marks of one job: each mark keeps its name and uptime; finish closes the record, and
 * marks after it are dropped.
 */
public final class Tracker {
    public final String name;
    public final long startTime = SystemClock.uptimeMillis();
    private final ArrayList<String> marks = new ArrayList<>();
    private final ArrayList<Long> times = new ArrayList<>();
    private String finishReason;

    public Tracker(String name) {
        this.name = name;
    }

    public synchronized void mark(String mark) {
        if (finishReason != null) {
            return;
        }
        marks.add(mark);
        times.add(SystemClock.uptimeMillis());
    }

    public synchronized void finish(String reason) {
        if (finishReason != null) {
            return;
        }
        mark(reason);
        finishReason = reason;
    }

    public synchronized boolean isFinished() {
        return finishReason != null;
    }

    public synchronized String getFinishReason() {
        return finishReason;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(name).append('[');
        for (int i = 0; i < marks.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(marks.get(i)).append('+').append(times.get(i) - startTime).append("ms");
        }
        return sb.append(']').toString();
    }
}
