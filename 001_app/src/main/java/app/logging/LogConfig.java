/*
 * Holds static logging settings and a lazily created LogConfig singleton; loading the class also
 * binds taskPool to the shared TaskExecutor instance, creating one if none exists.
 */
package app.logging;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;

public final class LogConfig {
    public static LogConfig instance;
    public static Context context;
    public static File logFile;
    public static final TaskExecutor taskPool;
    public static long maxFileSize;
    static {
        if (TaskExecutor.instance == null) {
            TaskExecutor.instance = new TaskExecutor();
        }
        taskPool = TaskExecutor.instance;
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 5242880 bytes is 5 × 1024 × 1024, i.e. 5 MiB.
        maxFileSize = 5242880L;
    }

    public static LogConfig getInstance() {
        // Double-checked: the lock is taken only while instance is still null.
        if (instance == null) {
            synchronized (LogConfig.class) {
                if (instance == null) {
                    instance = new LogConfig();
                }
            }
        }
        return instance;
    }
}
