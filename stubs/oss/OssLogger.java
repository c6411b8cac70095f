package oss;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Aliyun OSS SDK's log-to-file holder (OSSLogToFileUtils): the context, the
 * current log file (null when file logging is off) and the size above which the file is restarted.
 */
public final class OssLogger {
    public static Context context;
    public static File logFile;
    public static long maxLogSize = 5 * 1024 * 1024;

    private OssLogger() {
    }
}
