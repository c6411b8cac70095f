package service;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logcollect.AnrCollector;

/**
 * The recovery app's log: each line goes to logcat and to the installed plugin. RecoveryApp
 * installs a memory ring and a size-limited file.
 */
public final class Logger {
    /** Receives every line that is logged. */
    public interface Plugin {
        void onLog(int level, String tag, String message, Throwable tr);
    }

    private static volatile Plugin plugin;

    private Logger() {
    }

    public static void install(Plugin p) {
        plugin = p;
    }

    public static boolean isLoggable(String tag, int level) {
        return level >= Log.VERBOSE;
    }

    public static void verbose(String tag, Throwable tr, String message) {
        print(Log.VERBOSE, tag, message, tr);
    }

    public static void debug(String tag, Throwable tr, String message) {
        print(Log.DEBUG, tag, message, tr);
    }

    public static void warn(String tag, Throwable tr, String message) {
        print(Log.WARN, tag, message, tr);
    }

    public static void error(String tag, Throwable tr, String message) {
        print(Log.ERROR, tag, message, tr);
    }

    public static void log(String tag, String message) {
        print(Log.DEBUG, tag, message, null);
    }

    public static void log(String tag, Throwable tr, String message) {
        print(Log.DEBUG, tag, message, tr);
    }

    public static void log(String tag, Throwable tr, String format, Object... args) {
        print(Log.DEBUG, tag, String.format(Locale.US, format, args), tr);
    }

    public static void logf(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, String.format(Locale.US, format, args), null);
    }

    private static void print(int level, String tag, String message, Throwable tr) {
        Log.println(level, tag, tr == null ? message : message + '\n' + Log.getStackTraceString(tr));
        Plugin p = plugin;
        if (p != null) {
            p.onLog(level, tag, message, tr);
        }
    }

    static String format(int level, String tag, String message, Throwable tr) {
        String line = System.currentTimeMillis() + " " + "VVDIWEA".charAt(Math.min(level, 7) - 1) + "/" + tag + ": " + message;
        return tr == null ? line : line + '\n' + Log.getStackTraceString(tr);
    }

    /** Keeps the last 500 lines. */
    public static final class MemoryPlugin implements Plugin {
        private final ArrayDeque<String> lines = new ArrayDeque<>();

        @Override
        public synchronized void onLog(int level, String tag, String message, Throwable tr) {
            if (lines.size() == 500) {
                lines.removeFirst();
            }
            lines.addLast(format(level, tag, message, tr));
        }

        public synchronized List<String> lines() {
            return new ArrayList<>(lines);
        }
    }

    /** Appends to files/recovery_log.txt; a file over the limit is started again. */
    public static final class SizeLimitPlugin implements Plugin {
        private final long limit;

        public SizeLimitPlugin(long limit) {
            this.limit = limit;
        }

        @Override
        public synchronized void onLog(int level, String tag, String message, Throwable tr) {
            if (AnrCollector.getContext() == null) {
                return;
            }
            File file = new File(AnrCollector.getContext().getFilesDir(), "recovery_log.txt");
            try (FileWriter out = new FileWriter(file, file.length() < limit)) {
                out.write(format(level, tag, message, tr));
                out.write('\n');
            } catch (IOException ignored) {
            }
        }
    }

    public static final class CompositePlugin implements Plugin {
        private final Plugin[] plugins;

        public CompositePlugin(Plugin[] plugins) {
            this.plugins = plugins;
        }

        @Override
        public void onLog(int level, String tag, String message, Throwable tr) {
            for (Plugin p : plugins) {
                p.onLog(level, tag, message, tr);
            }
        }
    }
}
