/*
 * Forwards each Logger2 call to android.util.Log at the matching priority, passing a null
 * throwable for debug and info, and maps retention ids to display names.
 */
package app.pkg2;

import android.util.Log;

public final class AndroidLogger implements Logger2 {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message, null);
    }

    @Override
    public void verbose(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Has no effect; the methods above call Log regardless of this setting.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message, null);
    }

    /**
     * Ids 0 to 4 map to fixed names; any other id, including negatives, yields "unknow-" followed
     * by the number, so 7 gives "unknow-7".
     */
    public static final String retentionName(int retentionId) {
        switch (retentionId) {
            case 0:
                return "none";
            case 1:
                return "5-second";
            case 2:
                return "1-minute";
            case 3:
                return "5-minute";
            case 4:
                return "30-minute";
            default:
                return "unknow-" + retentionId;
        }
    }
}
