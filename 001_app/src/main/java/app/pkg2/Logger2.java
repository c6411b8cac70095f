package app.pkg2;

/**
 * The sink behind the logging facade (ParcelDecoder's companion): logcat, the log file, or a
 * composite of several. setEnabled turns a sink on or off when it is swapped in or out.
 */
public interface Logger2 {
    void debug(String tag, String message);

    void info(String tag, String message);

    void verbose(String tag, String message, Throwable throwable);

    void warn(String tag, String message, Throwable throwable);

    void error(String tag, String message, Throwable throwable);

    void setEnabled(boolean enabled);
}
