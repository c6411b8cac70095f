package app.core;

import app.pkg3.PackageAccess;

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

    static {
        PackageAccess access = PackageAccess.DEFAULT;
        packageAccess = access;
    }
}
