package app.pkg2;

/**
 * One log entry on its way to the log file (ServiceHolder), taken from a small pool with obtain()
 * and handed back with finish() once it is written. level is an android.util.Log priority.
 */
public final class LogRecord {
    private static final Object poolLock = new Object();
    private static LogRecord pool;
    private static int poolSize;

    public LogRecord next;
    public long timeMillis;
    public int level;
    public String tag;
    public String message;
    public int processId;
    public int threadId;
    public Throwable throwable;

    public static LogRecord obtain() {
        synchronized (poolLock) {
            LogRecord record = pool;
            if (record != null) {
                pool = record.next;
                record.next = null;
                poolSize--;
                return record;
            }
        }
        return new LogRecord();
    }

    /** Clears the entry and returns it to the pool (at most 10 are kept). */
    public void finish() {
        tag = null;
        message = null;
        throwable = null;
        timeMillis = 0L;
        level = 0;
        processId = 0;
        threadId = 0;
        synchronized (poolLock) {
            if (poolSize < 10) {
                next = pool;
                pool = this;
                poolSize++;
            }
        }
    }

    /** LogLevels.name(level): the same as levelName. */
    public static String name(int level) {
        return levelName(level);
    }

    /** The one-letter name of an android.util.Log priority, as written into the log file. */
    public static String levelName(int level) {
        switch (level) {
            case 2:
                return "V";
            case 3:
                return "D";
            case 4:
                return "I";
            case 5:
                return "W";
            case 6:
                return "E";
            case 7:
                return "A";
            default:
                return String.valueOf(level);
        }
    }
}
