package app.core;

import app.pkg3.PackageAccess;
import app.screen3.ScreenManager;

/**
 * Process-wide mutable server settings. Strings start empty, serverVersion starts at 0, and
 * packageAccess starts as DEFAULT.
 */
public abstract class ServerState {
    public static String serverHost = "";
    public static String serverToken = "";
    public static String serverPath = "";
    public static PendingInstall pendingInstall;
    public static PackageAccess packageAccess;
    public static int serverVersion;

    /** The screen state the server keeps (its screenInfo is null until the screen is known). */
    public static ScreenManager getConfig() {
        return ScreenManager.getInstance();
    }

    static {
        PackageAccess access = PackageAccess.DEFAULT;
        packageAccess = access;
    }
}
